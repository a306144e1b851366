// Stand-in for the shadowsocks core's profile database, which no registry here serves: a plain
// SQLite table of servers.
package com.github.shadowsocks.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class Profile(
    var id: Long = 0,
    var name: String? = null,
    var host: String = "",
    var remotePort: Int = 8388,
    var ping: String? = null,
) {
    /**
     * An IPv6 host is not put in brackets in this stub, unlike the shadowsocks core's Profile,
     * which writes "[host]:port" when the host holds a colon.
     */
    val formattedName get() = if (name.isNullOrEmpty()) "$host:$remotePort" else name!!
}

class ProfileDao(context: Context) : SQLiteOpenHelper(context, "profile.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) = db.execSQL("CREATE TABLE Profile (id INTEGER PRIMARY KEY " +
        "AUTOINCREMENT, name TEXT, host TEXT NOT NULL, remotePort INTEGER NOT NULL, ping TEXT)")

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun create(profile: Profile): Long {
        profile.id = writableDatabase.insert("Profile", null, ContentValues().apply {
            put("name", profile.name)
            put("host", profile.host)
            put("remotePort", profile.remotePort)
        })
        return profile.id
    }

    fun get(id: Long): Profile? = query("id = ?", id.toString()).firstOrNull()

    fun listAll(): MutableList<Profile> = query(null)

    fun deleteAll() = writableDatabase.delete("Profile", null, null)

    /** Stores the ping text on every profile named [name]. */
    fun Pingi(ping: String, name: String) =
        writableDatabase.update("Profile", ContentValues().apply { put("ping", ping) }, "name = ?", arrayOf(name))

    private fun query(where: String?, vararg args: String): MutableList<Profile> =
        readableDatabase.query("Profile", null, where, args, null, null, "id").use {
            val profiles = mutableListOf<Profile>()
            while (it.moveToNext()) profiles += Profile(it.getLong(0), it.getString(1), it.getString(2), it.getInt(3), it.getString(4))
            profiles
        }
}

object PrivateDatabase {
    lateinit var profileDao: ProfileDao
}
