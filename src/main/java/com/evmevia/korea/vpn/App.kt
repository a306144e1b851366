package com.evmevia.korea.vpn

import android.app.Application
import com.github.shadowsocks.Core

/**
 * Starts the shadowsocks core with the app, before any activity opens.
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Must run before any activity, which reads profiles and settings through Core.
        Core.init(this)
    }
}
