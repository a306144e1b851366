/*
 * Runs SplashActivity under Robolectric with the ad and review stubs and checks what it does at
 * launch. It checks the check-in request it posts, the servers it imports and selects, how the
 * start button leads to MainActivity, and the update dialog. launch idles the main looper after
 * setup, because the stubbed ad load delivers its result through a posted message. tearDown resets
 * failLoads, a static flag that would otherwise reach the next test.
 */
package com.evmevia.korea.vpn

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.github.shadowsocks.database.PrivateDatabase
import com.github.shadowsocks.preference.DataStore
import com.google.android.gms.ads.interstitial.InterstitialAd
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @After
    fun tearDown() {
        InterstitialAd.failLoads = false
    }

    private fun launch(): SplashActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The ad result is posted, so without idling the splash would still be waiting for it when
        // the test checks.
        shadowOf(Looper.getMainLooper()).idle()
        return splash
    }

    @Test
    fun checkInPostsAppNameWithPackage() {
        // The server listens on the port the check-in is expected to reach before the splash
        // starts. With soTimeout, accept gives up after 10 s instead of hanging when no request
        // comes.
        ServerSocket(18080, 1, InetAddress.getByName("127.0.0.1")).use { server ->
            server.soTimeout = 10_000
            launch()
            server.accept().use { socket ->
                val input = socket.getInputStream().bufferedReader()
                // Reads the request line and headers, up to the blank line that ends the HTTP
                // head.
                val head = generateSequence { input.readLine() }.takeWhile { it.isNotEmpty() }.toList()
                assertTrue(head[0].startsWith("POST /check "))
                // The header name is matched ignoring case; its value tells how many characters of
                // body to read.
                val length = head.first { it.startsWith("Content-Length:", true) }.substringAfter(':').trim().toInt()
                // The body is form-encoded, with the app name as the key (its space written as
                // "+") and the package as the value.
                assertEquals("Korea+VPN=com.evmevia.korea.vpn&", String(CharArray(length).also { input.read(it) }))
            }
        }
    }

    @Test
    fun importsServerListAndSelectsFirst() {
        launch()
        val profiles = PrivateDatabase.profileDao.listAll()
        // The names must come in file order, since listAll sorts by id and ids rise with each
        // insert.
        assertEquals(listOf("Korea-Seoul-1", "Japan-Tokyo-1", "USA-New-York-1"), profiles.map { it.name })
        assertEquals("localhost:18389", profiles[1].host + ":" + profiles[1].remotePort)
        // The first server imported must be the selected one.
        assertEquals(profiles[0].id, DataStore.profileId)
    }

    @Test
    fun startVpnSavesCountriesAndOpensMainOnEveryLaunch() {
        // A second pass shows that a relaunch still offers the button and leaves three profiles,
        // rather than importing the servers twice.
        repeat(2) {
            val splash = launch()
            val button = splash.findViewById<Button>(R.id.buttonstart)
            assertEquals(View.VISIBLE, button.visibility)
            assertEquals("Start VPN", button.text)
            button.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // nextStartedActivity takes the intent off the queue, so each pass sees only its own
            // start.
            assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
            assertTrue(splash.isFinishing)
            assertEquals("kr,jp,us", splash.getSharedPreferences(splash.packageName, 0).getString("country", null))
            assertEquals(3, PrivateDatabase.profileDao.listAll().size)
        }
    }

    @Test
    fun withoutAdOpensMainAtOnce() {
        InterstitialAd.failLoads = true
        val splash = launch()
        // With no ad loaded the button stays hidden and MainActivity opens without a tap.
        assertEquals(View.INVISIBLE, splash.findViewById<Button>(R.id.buttonstart).visibility)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun newerVersionShowsUpdateDialogThatOpensStore() {
        val splash = launch()
        // A value the test takes to be newer than the installed build, so the tap shows the update
        // dialog instead of moving on.
        splash.latestAppVersion = 8
        splash.findViewById<Button>(R.id.buttonstart).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("market://details?id=com.evmevia.korea.vpn", shadowOf(splash).nextStartedActivity.dataString)
        // The store link is the only activity started: MainActivity must not open as well.
        assertEquals(null, shadowOf(splash).nextStartedActivity)
    }
}
