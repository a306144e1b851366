package sppedvpn

import com.github.shadowsocks.database.PrivateDatabase
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.preference.DataStore

object VpnEncrypt {
    /**
     * Imports the servers section of res/raw/list, one "name,host,port" a line, into the profile
     * database, and selects the first server imported.
     */
    fun aesData(servers: String) {
        var first = 0L
        for (line in servers.lines()) {
            // Lines with fewer than three fields, blank lines included, are skipped.
            val fields = line.split(',').map { it.trim() }
            if (fields.size < 3) continue
            // A port that is not a number throws here and ends the import partway.
            val id = PrivateDatabase.profileDao.create(Profile(name = fields[0], host = fields[1], remotePort = fields[2].toInt()))
            if (first == 0L) first = id
        }
        // With no usable line, the selected profile stays as it was.
        if (first != 0L) DataStore.profileId = first
    }
}
