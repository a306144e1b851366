// Stand-in for the shadowsocks core library, which no registry here serves. Its VPN tunnel is a
// device: BaseService stands for the service and only opens a TCP connection to the server.
package com.github.shadowsocks

import android.app.Application
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.PrivateDatabase
import com.github.shadowsocks.database.ProfileDao
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.preference.RoomPreferenceDataStore

object Core {
    fun init(app: Application) {
        PrivateDatabase.profileDao = ProfileDao(app)
        DataStore.publicStore = RoomPreferenceDataStore(app.getSharedPreferences("config", 0))
        BaseService.reset()
    }

    /**
     * Runs in-process, unlike the real Core, which starts a service.
     */
    fun startService() = BaseService.start()

    fun stopService() = BaseService.stop()

    /** The built-in subscriptions live on a remote server that can't be had here: nothing changes. */
    fun updateBuiltinServers() {}
}
