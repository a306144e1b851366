// Stand-in for the shadowsocks core's VPN service, a device that can't be had here: a connection
// is a TCP connection to the selected profile's host and port, and nothing is tunnelled.
package com.github.shadowsocks.bg

import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.database.PrivateDatabase
import com.github.shadowsocks.preference.DataStore
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.concurrent.thread

object BaseService : IShadowsocksService {
    enum class State(val canStop: Boolean = false) {
        Idle, Connecting(true), Connected(true), Stopping, Stopped
    }

    @Volatile
    var current = State.Idle
        private set
    override val state get() = current.ordinal
    internal val connections = CopyOnWriteArraySet<ShadowsocksConnection>()
    private var profileName: String? = null
    internal var txBase = 0L
    internal var rxBase = 0L

    internal fun reset() {
        current = State.Idle
        connections.clear()
    }

    fun start() {
        val profile = PrivateDatabase.profileDao.get(DataStore.profileId)
        profileName = profile?.formattedName
        change(State.Connecting)
        thread {
            val error = if (profile == null) "No server selected" else try {
                Socket().use { it.connect(InetSocketAddress(profile.host, profile.remotePort), 5000) }
                null
            } catch (e: IOException) {
                e.message ?: e.toString()
            }
            if (current != State.Connecting) return@thread
            if (error != null) return@thread change(State.Stopped, error)
            txBase = android.net.TrafficStats.getTotalTxBytes()
            rxBase = android.net.TrafficStats.getTotalRxBytes()
            change(State.Connected)
        }
    }

    /**
     * This stub reports Stopping and Stopped at once, with no teardown between them, unlike the
     * shadowsocks core, whose service closes its connections before it reports Stopped.
     */
    fun stop() {
        change(State.Stopping)
        change(State.Stopped)
    }

    private fun change(state: State, msg: String? = null) {
        current = state
        for (connection in connections) connection.stateChanged(state, profileName, msg)
    }
}
