/*
 * Turns byte counts into the traffic text: updateTraffic puts all four figures, each formatted by
 * size, into R.string.traffic, and changeState writes zeros for any state but Connected.
 */
package com.evmevia.korea.vpn.widgets

import android.content.Context
import android.text.format.Formatter
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.evmevia.korea.vpn.R
import com.github.shadowsocks.bg.BaseService

/**
 * Shows the send and receive rates and totals of the connection; zero while not connected.
 */
class StatsBar(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    fun changeState(state: BaseService.State?) {
        // Connected leaves the text alone, so the figures stay as they are until the next
        // updateTraffic call.
        if (state != BaseService.State.Connected) updateTraffic(0, 0, 0, 0)
    }

    fun updateTraffic(txRate: Long, rxRate: Long, txTotal: Long, rxTotal: Long) {
        text = context.getString(R.string.traffic, size(txRate), size(rxRate), size(txTotal), size(rxTotal))
    }

    private fun size(bytes: Long) = Formatter.formatFileSize(context, bytes)
}
