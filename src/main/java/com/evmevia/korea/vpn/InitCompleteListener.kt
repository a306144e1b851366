/*
 * Serves as a Mobile Ads initialization listener whose completion callback ignores the reported
 * status and does nothing.
 */
package com.evmevia.korea.vpn

import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object InitCompleteListener : OnInitializationCompleteListener {
    override fun onInitializationComplete(status: InitializationStatus) {
    }
}
