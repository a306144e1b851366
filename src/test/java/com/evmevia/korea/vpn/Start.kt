package com.evmevia.korea.vpn

import android.app.Activity
import android.os.Looper
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts the app as Android would: the Application, then the manifest's launcher activity. It
 * prints what the splash shows, taps "Start VPN" and prints the main screen. Not a test.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // The launcher activity is read from the manifest rather than named here.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val splash = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        // Runs the work posted during setup, such as the ad load result, before printing.
        shadowOf(Looper.getMainLooper()).idle()
        println("${splash.javaClass.simpleName}: ${texts(splash.window.decorView)}")
        splash.findViewById<View>(R.id.buttonstart).performClick()
        // Ends quietly when Start opens nothing, as when the update dialog shows instead.
        val next = shadowOf(splash).nextStartedActivity ?: return
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // Six seconds of looper time covers the 5 s after which MainActivityTest expects the
        // waiting view hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        println("MainActivity: ${texts(main.window.decorView)}")
    }
}
