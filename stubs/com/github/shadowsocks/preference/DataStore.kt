// Stand-in for the shadowsocks core's settings, which no registry here serves: a key-value store
// kept in SharedPreferences that tells its listeners of every write.
package com.github.shadowsocks.preference

import android.content.SharedPreferences
import com.github.shadowsocks.aidl.ShadowsocksConnection
import java.util.concurrent.CopyOnWriteArraySet

fun interface OnPreferenceDataStoreChangeListener {
    fun onPreferenceDataStoreChanged(store: RoomPreferenceDataStore, key: String)
}

class RoomPreferenceDataStore(private val preferences: SharedPreferences) {
    private val listeners = CopyOnWriteArraySet<OnPreferenceDataStoreChangeListener>()

    fun getBoolean(key: String, defValue: Boolean) = preferences.getBoolean(key, defValue)
    fun getLong(key: String, defValue: Long) = preferences.getLong(key, defValue)
    fun getString(key: String, defValue: String) = preferences.getString(key, defValue)!!

    fun putLong(key: String, value: Long) = write(key) { putLong(key, value) }
    fun putString(key: String, value: String) = write(key) { putString(key, value) }

    private fun write(key: String, edit: SharedPreferences.Editor.() -> Unit) {
        preferences.edit().apply(edit).apply()
        for (listener in listeners) listener.onPreferenceDataStoreChanged(this, key)
    }

    fun registerChangeListener(listener: OnPreferenceDataStoreChangeListener) = listeners.add(listener)
    fun unregisterChangeListener(listener: OnPreferenceDataStoreChangeListener) = listeners.remove(listener)
}

object DataStore {
    lateinit var publicStore: RoomPreferenceDataStore
    var connection: ShadowsocksConnection? = null
    var profileId: Long
        get() = publicStore.getLong("profileId", 0)
        set(value) = publicStore.putLong("profileId", value)
    var serviceMode: String
        get() = publicStore.getString("serviceMode", "vpn")
        set(value) = publicStore.putString("serviceMode", value)
}
