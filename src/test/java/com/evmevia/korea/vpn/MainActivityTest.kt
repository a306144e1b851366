/*
 * Drives MainActivity under Robolectric against the stubbed core, where connecting means only a
 * TCP connect to the selected server. launch saves the countries and imports two servers: one on a
 * listening local socket and one on a port just closed. A connect to the first therefore succeeds
 * and a connect to the second fails. The connect runs on a background thread and reports through
 * posted callbacks, so the tests poll with waitFor instead of asserting right after a click.
 * tearDown destroys every activity built and resets the ReviewManager stub's flags, so no test
 * leaves state behind for the next.
 */
package com.evmevia.korea.vpn

import android.app.Activity
import android.graphics.Color
import android.os.Looper
import android.text.format.Formatter
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.shadowsocks.database.PrivateDatabase
import com.github.shadowsocks.preference.DataStore
import com.google.android.play.core.review.ReviewManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTrafficStats
import sppedvpn.VpnEncrypt
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Port 0 lets the OS pick a free port; the socket listens without ever calling accept, which
     * is enough for the stub's connect to succeed.
     */
    private val server = ServerSocket(0)
    /**
     * Every launched activity is kept so tearDown can destroy it; destroying one takes its class
     * out of SingleInstanceActivity's set, so a later launch is not refused as a second instance.
     */
    private val controllers = mutableListOf<ActivityController<MainActivity>>()

    @After
    fun tearDown() {
        controllers.forEach { it.pause().stop().destroy() }
        server.close()
        ReviewManager.storeAvailable = false
        ReviewManager.launchedFlows = 0
    }

    /** Saves the splash's countries, imports a listening server "Up-1" (selected) and a closed one
     * "Down-1", then opens the screen. */
    private fun launch(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences(app.packageName, 0).edit().putString("country", "kr,jp,us").commit()
        // Binding and closing at once gives a free port with nothing listening, so a connect to
        // Down-1 is refused.
        val closed = ServerSocket(0).apply { close() }.localPort
        // Each call adds the servers again, without replacing them; the first line imported
        // becomes DataStore.profileId, so Up-1 is the selected server.
        VpnEncrypt.aesData("Up-1,127.0.0.1,${server.localPort}\nDown-1,127.0.0.1,$closed")
        return Robolectric.buildActivity(MainActivity::class.java).also { controllers += it }.setup().get()
    }

    private fun status(main: MainActivity) = main.findViewById<TextView>(R.id.update_ip_ui).text.toString()

    /** Taps [view] and answers the VPN permission request, when one is made, with [result]. */
    private fun tap(main: MainActivity, view: Int, result: Int = Activity.RESULT_OK) {
        main.findViewById<View>(view).performClick()
        // Only a click that asked for the VPN permission leaves an activity started for result;
        // otherwise nothing is answered.
        shadowOf(main).nextStartedActivityForResult?.let { shadowOf(main).receiveResult(it.intent, result, null) }
    }

    private fun connect(main: MainActivity) {
        tap(main, R.id.img_connect)
        waitFor { status(main) == "Connected" }
    }

    @Test
    fun startsIdle() {
        val main = launch()
        assertEquals("Tap to connect", status(main))
        assertEquals(View.GONE, main.findViewById<View>(R.id.change_server).visibility)
        // The dialog is expected to list exactly the three countries saved in launch.
        main.ccp!!.launchCountrySelectionDialog()
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(com.hbb20.R.id.recycler_countryDialog)
        assertEquals(3, list.adapter!!.itemCount)
    }

    @Test
    fun pingStoresBestTimeOrMinusOne() {
        val main = launch()
        // Advances the looper clock so that work posted with a delay at launch, such as the
        // pinging, gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        waitFor { PrivateDatabase.profileDao.listAll().all { it.ping != null } }
        val pings = PrivateDatabase.profileDao.listAll().associate { it.name to it.ping!!.toLong() }
        assertTrue(pings["Up-1"]!! >= 0)
        // A refused connect must be stored as the ping -1, while a reachable server gets a time of
        // zero or more.
        assertEquals(-1L, pings["Down-1"])
        // Together with the earlier 1500 ms this is 5 s after launch, by which the waiting view
        // must be gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500))
        assertEquals(View.GONE, main.findViewById<View>(R.id.waitservers).visibility)
    }

    @Test
    fun connectShowsServerAndDisconnectTurnsOff() {
        val main = launch()
        connect(main)
        assertEquals("Up-1", main.findViewById<TextView>(R.id.now_connect_server_text).text.toString())
        assertEquals(Color.parseColor("#01ff5a"), main.findViewById<TextView>(R.id.update_ip_ui).currentTextColor)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.change_server).visibility)
        // While connected, a tap on this layout is expected to disconnect.
        main.findViewById<View>(R.id.baglan_layout).performClick()
        waitFor { status(main) == "Tap to connect" }
        assertEquals(View.GONE, main.findViewById<View>(R.id.change_server).visibility)
    }

    @Test
    fun connectErrorsShowInSnackbar() {
        val main = launch()
        // listAll is ordered by id, so index 1 is Down-1; selecting it makes the next connect fail
        // with a refused connection.
        DataStore.profileId = PrivateDatabase.profileDao.listAll()[1].id
        // The test expects a tap on the stats bar to start a connection, just as img_connect does.
        tap(main, R.id.stats)
        waitFor { texts(main.snackbar).any { it.startsWith("Error: ") } }
        assertEquals("Tap to connect", status(main))

        // RESULT_CANCELED answers the VPN permission request as refused.
        tap(main, R.id.img_connect, Activity.RESULT_CANCELED)
        waitFor { "VPN permission denied" in texts(main.snackbar) }
    }

    @Test
    fun trafficShowsWhileVisibleOnly() {
        val main = launch()
        // The stub takes these totals as its base when the state becomes Connected, so only later
        // bytes count.
        ShadowTrafficStats.setTotalTxBytes(1000)
        ShadowTrafficStats.setTotalRxBytes(1000)
        connect(main)
        ShadowTrafficStats.setTotalTxBytes(3000)
        ShadowTrafficStats.setTotalRxBytes(6000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val stats = main.findViewById<TextView>(R.id.stats).text.toString()
        // With 500 ms ticks, one tick sees totals of 2000 and 5000 bytes, giving rates of
        // 2000*1000/500 = 4000 and 5000*1000/500 = 10000 bytes/s; the text must show both rates.
        assertTrue(stats, stats.contains(Formatter.formatFileSize(main, 4000)) && stats.contains(Formatter.formatFileSize(main, 10000)))
        // Once the activity is stopped the text must not change, even though the totals go on
        // growing.
        controllers[0].pause().stop()
        ShadowTrafficStats.setTotalTxBytes(9000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals(stats, main.findViewById<TextView>(R.id.stats).text.toString())
        // Returns the activity to resumed so tearDown's pause and stop act on the state they
        // expect.
        controllers[0].start().resume()
    }

    @Test
    fun changeServerOpensPickerWhosePickToggles() {
        val main = launch()
        connect(main)
        main.findViewById<View>(R.id.change_server).performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        ShadowDialog.getLatestDialog().dismiss()
        // Picking another country while connected is expected to drop the connection.
        main.ccp!!.setCountryForNameCode("jp")
        waitFor { status(main) == "Tap to connect" }
    }

    @Test
    fun rateButtonShowsOnlyWhenReviewRequestSucceeds() {
        assertEquals(View.GONE, launch().findViewById<View>(R.id.oyver).visibility)
        // The first activity has to be destroyed before the second launch, which would otherwise
        // be refused as a second instance.
        controllers.removeAt(0).pause().stop().destroy()
        ReviewManager.storeAvailable = true
        // With the store available the review request succeeds, and only then is the rate button
        // shown.
        val oyver = launch().findViewById<View>(R.id.oyver)
        assertEquals(View.VISIBLE, oyver.visibility)
        oyver.performClick()
        assertEquals(1, ReviewManager.launchedFlows)
    }

    @Test
    fun rebindsAfterServiceModeChangeOrDeath() {
        val main = launch()
        // The stub tells its listeners of every write at once; idling lets the activity handle the
        // mode change.
        DataStore.serviceMode = "proxy"
        shadowOf(Looper.getMainLooper()).idle()
        // Called by hand, because the stubbed connection never reports a binder death; connecting
        // afterwards shows the activity bound again.
        main.onBinderDied()
        connect(main)
    }

    @Test
    fun secondMainActivityIsRefused() {
        launch()
        // Built while the first activity is still alive, so SingleInstanceActivity finishes it at
        // once.
        val second = Robolectric.buildActivity(MainActivity::class.java).also { controllers += it }.setup().get()
        assertTrue(second.isFinishing)
    }
}
