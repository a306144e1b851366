// Stand-in for the shadowsocks core's service binding, which no registry here serves: callbacks
// from BaseService run on the given handler.
package com.github.shadowsocks.aidl

import android.content.Context
import android.os.Handler
import com.github.shadowsocks.bg.BaseService

interface IShadowsocksService {
    val state: Int
}

class TrafficStats(val txRate: Long, val rxRate: Long, val txTotal: Long, val rxTotal: Long)

/**
 * listenForDeath is ignored in this stub, so no binder death is ever reported from here, unlike
 * the shadowsocks core, which links to the service binder's death when it is set.
 */
class ShadowsocksConnection(private val handler: Handler, listenForDeath: Boolean = false) {
    interface Callback {
        fun stateChanged(state: BaseService.State, profileName: String?, msg: String?)
        fun trafficUpdated(profileId: Long, stats: TrafficStats) {}
        fun onServiceConnected(service: IShadowsocksService)
        fun onServiceDisconnected() {}
        fun onBinderDied() {}
    }

    private var callback: Callback? = null
    private var lastTx = 0L
    private var lastRx = 0L
    private val traffic = object : Runnable {
        override fun run() {
            if (BaseService.current == BaseService.State.Connected) {
                val tx = android.net.TrafficStats.getTotalTxBytes() - BaseService.txBase
                val rx = android.net.TrafficStats.getTotalRxBytes() - BaseService.rxBase
                val stats = TrafficStats((tx - lastTx) * 1000 / bandwidthTimeout,
                    (rx - lastRx) * 1000 / bandwidthTimeout, tx, rx)
                lastTx = tx
                lastRx = rx
                callback?.trafficUpdated(0, stats)
            }
            handler.postDelayed(this, bandwidthTimeout)
        }
    }

    /** Every this many ms trafficUpdated reports the traffic while connected; 0 stops it. */
    var bandwidthTimeout = 0L
        set(value) {
            field = value
            handler.removeCallbacks(traffic)
            if (value > 0) handler.postDelayed(traffic, value)
        }

    fun connect(context: Context, callback: Callback) {
        this.callback = callback
        BaseService.connections.add(this)
        handler.post { this.callback?.onServiceConnected(BaseService) }
    }

    fun disconnect(context: Context) {
        BaseService.connections.remove(this)
        callback = null
    }

    internal fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) {
        handler.post {
            if (state == BaseService.State.Connected) {
                lastTx = 0
                lastRx = 0
            }
            callback?.stateChanged(state, profileName, msg)
        }
    }
}
