package com.evmevia.korea.vpn.widgets

import android.content.Context
import android.util.AttributeSet
import com.evmevia.korea.vpn.R
import com.github.shadowsocks.bg.BaseService
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * Shows the service state: the on image while connected, the off image otherwise, and disabled
 * while the service is stopping.
 */
class ServiceButton(context: Context, attrs: AttributeSet? = null) : FloatingActionButton(context, attrs) {
    fun changeState(state: BaseService.State?, previousState: BaseService.State?, animate: Boolean) {
        // A null state, and any state but Connected, shows the off image.
        setImageResource(if (state == BaseService.State.Connected) R.drawable.ic_on else R.drawable.ic_off)
        // Only Stopping disables the button, so it stays tappable while Connecting.
        isEnabled = state != BaseService.State.Stopping
    }
}
