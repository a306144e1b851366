/*
 * Moves the splash screen onward once its interstitial ad closes or cannot be shown. Both outcomes
 * clear the activity's ad reference so the used ad is not kept. While the activity's isSplash flag
 * is set, they also open MainActivity and finish the splash, so back navigation does not return to
 * it.
 */
package com.evmevia.korea.vpn

import android.content.Intent
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

internal class InterstitialContentCallback(private val splashActivity: SplashActivity) :
    FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() {
        splashActivity.mInterstitialAd = null
        if (splashActivity.isSplash) {
            splashActivity.startActivity(Intent(splashActivity, MainActivity::class.java))
            splashActivity.finish()
        }
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        splashActivity.mInterstitialAd = null
        if (splashActivity.isSplash) {
            splashActivity.startActivity(Intent(splashActivity, MainActivity::class.java))
            splashActivity.finish()
        }
    }

    override fun onAdShowedFullScreenContent() {
    }
}
