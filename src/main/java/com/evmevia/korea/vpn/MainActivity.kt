/*
 * Runs the main screen of a Shadowsocks-based client: it binds to the service through a
 * ShadowsocksConnection and receives state and traffic callbacks, and changeState maps each
 * BaseService.State onto the connect image, status text, server rows, ServiceButton and StatsBar.
 * Taps on the stats bar, the connect layout and the connect image all go to toggle, which either
 * stops the service or gets VPN consent and starts it, with onActivityResult completing the start.
 * Interstitial ads are loaded ahead of time and shown when a connection is made and when a
 * connected session stops, while a banner AdView follows the activity's pause, resume and destroy.
 * After a 1500 ms delay in onCreate, unless already connected, each stored profile's host gets two
 * timed TCP connects on a background thread, and the best time is written back through the profile
 * DAO.
 */
package com.evmevia.korea.vpn

import android.app.Activity
import android.app.backup.BackupManager
import android.content.Intent
import android.database.sqlite.SQLiteCantOpenDatabaseException
import android.graphics.Color
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.os.StrictMode
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import com.github.shadowsocks.Core
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.aidl.TrafficStats
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.PrivateDatabase
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.preference.OnPreferenceDataStoreChangeListener
import com.github.shadowsocks.preference.RoomPreferenceDataStore
import com.github.shadowsocks.utils.SingleInstanceActivity
import com.github.shadowsocks.utils.printLog
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.Task
import com.hbb20.CountryCodePicker
import com.evmevia.korea.vpn.widgets.ListHolderListener
import com.evmevia.korea.vpn.widgets.ServiceButton
import com.evmevia.korea.vpn.widgets.StatsBar
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.UnknownHostException
import java.sql.SQLException

class MainActivity : AppCompatActivity(), ShadowsocksConnection.Callback, OnPreferenceDataStoreChangeListener, CountryCodePicker.OnCountryChangeListener {
    /**
     * Set to 1 on Connected and back to 0 on Stopped, so the Stopped branch shows an interstitial
     * only when a connection came before it.
     */
    var baglimi = 0
    val handler = Handler(Looper.getMainLooper())
    lateinit var stats: StatsBar
    lateinit var snackbar: CoordinatorLayout
    var ccp: CountryCodePicker? = null
    lateinit var fab: ServiceButton
    var ulke = "US"
    var ulkesec = 0
    lateinit var baglan_layout: LinearLayout
    lateinit var change_server: LinearLayout
    lateinit var now_connect_server: LinearLayout
    lateinit var update_ip_ui: TextView
    lateinit var baglan: ImageView
    lateinit var waittext: TextView
    var select_server: TextView? = null
    lateinit var now_connect_server_text: TextView
    var countryCode: String? = null
    /**
     * The last state passed to changeState; toggle reads canStop from it, and the fab gets it as
     * the previous state.
     */
    var state: BaseService.State? = BaseService.State.Idle
    /**
     * Bound in onCreate, rebound in onBinderDied and after a serviceMode change, and released in
     * onDestroy.
     */
    val connection: ShadowsocksConnection = ShadowsocksConnection(handler, true)
    /**
     * Needs fab and stats to be assigned first, which onCreate does before its own
     * changeState(Idle) call. Each branch compares the state's toString to a constant name, so a
     * null state matches none of them and only fab, stats and this.state change.
     */
    fun changeState(state: BaseService.State?, msg: String? = null, animate: Boolean = false) {
        // fab receives this.state before it is overwritten at the end, so it sees both the old and
        // the new state for its animation.
        fab.changeState(state, this.state, animate)
        stats.changeState(state)
        baglan = findViewById(R.id.img_connect)
        change_server = findViewById(R.id.change_server)
        now_connect_server_text = findViewById(R.id.now_connect_server_text)
        now_connect_server = findViewById(R.id.now_connect_server)
        update_ip_ui = findViewById(R.id.update_ip_ui)
        if (state.toString() == "Idle") {
            baglan.setImageResource(R.drawable.ic_off)
            update_ip_ui.text = getString(R.string.update_ip)
            update_ip_ui.setTextColor(Color.WHITE)
            change_server.visibility = View.GONE
            now_connect_server.visibility = View.GONE
        }
        if (state.toString() == "Connecting") {
            update_ip_ui.text = getString(R.string.connecting)
            update_ip_ui.setTextColor(Color.WHITE)
        }
        if (state.toString() == "Connected") {
            // The connected profile is looked up by DataStore.profileId; if an SQLException
            // occurs, the server text keeps its previous value but the row is still shown.
            val profileId = DataStore.profileId
            val profile = try {
                PrivateDatabase.profileDao.get(profileId)
            } catch (ex: SQLException) {
                printLog(ex)
                null
            }
            if (profile != null) {
                now_connect_server_text.text = profile.formattedName!!
                profile.formattedName!!.replace("-", "")
            }
            now_connect_server.visibility = View.VISIBLE
            baglan.setImageResource(R.drawable.ic_on)
            update_ip_ui.text = getString(R.string.connected)
            change_server.visibility = View.VISIBLE
            baglimi = 1
            showInterstitial()
            update_ip_ui.setTextColor(Color.parseColor("#01ff5a"))
        }
        if (state.toString() == "Stopped") {
            baglan.setImageResource(R.drawable.ic_off)
            change_server.visibility = View.GONE
            now_connect_server.visibility = View.GONE
            update_ip_ui.text = getString(R.string.update_ip)
            // Example: Idle → Connected sets baglimi to 1 and shows an ad; the later Stopped shows
            // another and resets it to 0; a second Stopped with no Connected in between shows
            // none.
            if (baglimi == 1) {
                showInterstitial()
            }
            baglimi = 0
            update_ip_ui.setTextColor(Color.WHITE)
        }
        // A non-null msg is formatted into the vpn_error string and shown as a snackbar above the
        // fab.
        if (msg != null) snackbar(getString(R.string.vpn_error, msg)).show()
        this.state = state
    }

    /**
     * Holds at most one ready ad; it is cleared once the ad is dismissed or fails to show, so each
     * ad is shown only once.
     */
    var mInterstitialAd: InterstitialAd? = null
    /**
     * Set while a load is in flight so that showInterstitial does not start a second load; both
     * load callbacks clear it.
     */
    var mAdIsLoading = false
    /**
     * Asynchronous: the ad reaches mInterstitialAd later through onAdLoaded, so a showInterstitial
     * call made right after this finds nothing to show.
     */
    fun loadAd() {
        mAdIsLoading = true
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(this,  getString(R.string.admob_interstitial), adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                mAdIsLoading = false
                mInterstitialAd = interstitialAd
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                mAdIsLoading = false
                mInterstitialAd = null
            }
        })
    }

    /**
     * If an ad is ready it is shown, and dismissing it starts loading the next one. If no ad is
     * ready and none is loading, a load starts and nothing is shown this time. After a failed show
     * the ad is dropped, and the next call here starts the load.
     */
    fun showInterstitial() {
        if (mInterstitialAd != null) {
            mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    mInterstitialAd = null
                    loadAd()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    mInterstitialAd = null
                }

                override fun onAdShowedFullScreenContent() {}
            }
            mInterstitialAd?.show(this)
        } else if (!mAdIsLoading) {
            loadAd()
        }
    }

    override fun onCountrySelected() {
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Also reached directly from toggle when VpnService.prepare reports that consent is
            // already granted; a refusal only shows the denial snackbar.
            REQUEST_CONNECT -> if (resultCode == Activity.RESULT_OK) Core.startService() else {
                snackbar("").setText(R.string.vpn_permission_denied).show()
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onBinderDied() {
        // Drops the dead binding and binds again, and onServiceConnected then refreshes the UI.
        connection.disconnect(this)
        connection.connect(this, this)
    }

    override fun onServiceConnected(service: IShadowsocksService) {
        changeState(try {
            // The service reports its state as an int that indexes BaseService.State.values(); a
            // RemoteException falls back to Idle.
            BaseService.State.values()[service.state]
        } catch (_: RemoteException) {
            BaseService.State.Idle
        })
    }

    override fun onServiceDisconnected() {
        changeState(BaseService.State.Idle)
    }

    lateinit var mAdView: AdView
    lateinit var reviewInfo: ReviewInfo
    lateinit var oyver: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // A null result ends onCreate here, before the layout is set, so none of the views or
        // listeners below are set up.
        SingleInstanceActivity.register(this) ?: return
        //MOBILE ADS KODLARI BAŞLAŞIYOR
        setContentView(R.layout.layout_main)
        mAdView = findViewById(R.id.adView)
        // Starts the banner request and preloads the first interstitial, so one may be ready by
        // the first Connected state.
        run {
            val adRequest = AdRequest.Builder().build()
            mAdView.loadAd(adRequest)
            loadAd()
        }
        oyver = findViewById(R.id.oyver)

        //MOBILE ADS KODLARI BİTİYOR

        //MY REVİEW
        val manager = ReviewManagerFactory.create(this)
        val request = manager.requestReviewFlow()
        // The review button appears only after a review info arrives, so its click handler below
        // never runs while reviewInfo is still unset.
        request.addOnCompleteListener { task: Task<ReviewInfo> ->
            if (task.isSuccessful) {
                reviewInfo = task.result
                oyver.visibility = View.VISIBLE
            }
        }
        oyver.setOnClickListener {
            manager.launchReviewFlow(this@MainActivity, reviewInfo).addOnCompleteListener { }
        }

        //MY REVİEW
        snackbar = findViewById(R.id.snackbar)
        snackbar.setOnApplyWindowInsetsListener(ListHolderListener)
        stats = findViewById(R.id.stats)
        stats.setOnClickListener { toggle() }
        ccp = findViewById(R.id.country_code_picker)
        ccp!!.setOnCountryChangeListener(this)
        // The picker's country list comes from the "country" key in the package-named shared
        // preferences.
        val sharedPreferences = getSharedPreferences(applicationContext.packageName, MODE_PRIVATE)
        val country = sharedPreferences.getString("country", "")
        ccp!!.setCustomMasterCountries(country)
        fab = findViewById(R.id.fab)
        baglan_layout = findViewById(R.id.baglan_layout)
        baglan_layout.setOnClickListener { toggle() }
        change_server = findViewById(R.id.change_server)
        // Opens the country dialog and replaces the picker's listener with one that calls toggle,
        // so after the first click the activity's onCountrySelected is no longer called.
        change_server.setOnClickListener {
            ccp!!.launchCountrySelectionDialog()
            ccp!!.setOnCountryChangeListener {
                toggle()
            }
        }
        baglan = findViewById(R.id.img_connect)
        baglan.setOnClickListener {
            toggle()
        }
        fab.setOnApplyWindowInsetsListener(object : View.OnApplyWindowInsetsListener {
            override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets {
                val p = view.layoutParams as ViewGroup.MarginLayoutParams
                // The bottom margin is the material FAB margin plus the system bottom inset; for
                // example, 16 px plus a 48 px bar gives 64 px.
                p.bottomMargin =resources.getDimensionPixelOffset(R.dimen.mtrl_bottomappbar_fab_bottom_margin) + insets.systemWindowInsetBottom
                view.layoutParams = p
                return insets
            }

        })
        // Puts the UI into its off look before binding; the real state arrives later through
        // onServiceConnected.
        changeState(BaseService.State.Idle)
        connection.connect(this, this)
        // DataStore gets the same connection the activity binds, which ties preference changes to
        // this binding.
        DataStore.connection = connection
        DataStore.publicStore.registerChangeListener(this)
        // Built-in servers are refreshed unless isAutoUpdateServers has been turned off; it
        // defaults to true.
        if (DataStore.publicStore.getBoolean("isAutoUpdateServers", true))
            Core.updateBuiltinServers()

        waittext = findViewById(R.id.waitservers)
        // Runs 1500 ms after onCreate. If already connected, the wait text is hidden at once;
        // otherwise profiles are pinged and the text is hidden 3500 ms later, 5000 ms after the
        // post.
        Handler(Looper.getMainLooper()).postDelayed({
            if (state == BaseService.State.Connected) {
                waittext.visibility = View.GONE
            } else {
                var profiles: MutableList<Profile>?
                try {
                    // Either database exception leaves profiles null, and then the ping pass is
                    // skipped but the wait text is still hidden.
                    profiles = PrivateDatabase.profileDao.listAll()
                } catch (ex: SQLiteCantOpenDatabaseException) {
                    // A database that cannot be opened skips the ping pass, like any other
                    // SQLException.
                    printLog(ex)
                    profiles = null
                } catch (ex: SQLException) {
                    printLog(ex)
                    profiles = null
                }
                if (profiles != null) {
                    for (p in profiles) {
                        try {
                            val profileName: String = p.formattedName
                            val serverAdress: String = p.host
                            val serverPort: Int = p.remotePort
                            // Measure the connect time twice and store the best result for this profile
                            Thread {
                                val pingResults = LongArray(2)
                                for (i in 0..1) {
                                    var socket: Socket? = null
                                    try {
                                        // Each attempt waits at most 5000 ms to connect; any
                                        // exception, including an unknown host, records -1 for
                                        // that attempt.
                                        val socketTimeout = 5000
                                        val startTime = System.currentTimeMillis()
                                        socket = Socket()
                                        socket.connect(InetSocketAddress(serverAdress, serverPort), socketTimeout)
                                        pingResults[i] = System.currentTimeMillis() - startTime
                                        socket.close()
                                    } catch (e: UnknownHostException) {
                                        pingResults[i] = -1
                                        Log.e("testConnection21", e.toString())
                                    } catch (e: IOException) {
                                        pingResults[i] = -1
                                        Log.e("testConnection22", e.toString())
                                    } catch (e: Exception) {
                                        pingResults[i] = -1
                                        Log.e("testConnection23", e.toString())
                                    }

                                }
                                // Picks the smallest non-negative time. Example: [-1, 80] starts
                                // at -1, skips -1 and takes 80; [120, 90] gives 90; if both
                                // attempts fail, -1 is stored.
                                var min = pingResults[0]
                                for (d in pingResults) {
                                    if (d == -1L) continue
                                    if (min == -1L || min > d) min = d
                                }
                                // Runs on the worker thread and stores the result as a string
                                // keyed by the profile's formatted name.
                                PrivateDatabase.profileDao.Pingi(min.toString(), profileName)
                            }.start()
                        } catch (ex: Exception) {
                        }
                    }
                }
                Handler(Looper.getMainLooper()).postDelayed({
                    waittext.visibility = View.GONE
                }, 3500)
            }
        }, 1500)
    }

    /**
     * Unbinds and stops listening for preference changes. removeCallbacksAndMessages clears only
     * what was posted through the handler field, not the separate Handlers created in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        DataStore.publicStore.unregisterChangeListener(this)
        connection.disconnect(this)
        BackupManager(this).dataChanged()
        handler.removeCallbacksAndMessages(null)
        if (findViewById<View>(R.id.adView) != null) {
            val adView = findViewById<AdView>(R.id.adView)
            adView.destroy()
        }
    }

    override fun onStart() {
        super.onStart()
        // 500 while started and 0 after onStop; traffic reports reach trafficUpdated, which feeds
        // the stats bar.
        connection.bandwidthTimeout = 500
    }

    override fun onStop() {
        connection.bandwidthTimeout = 0
        super.onStop()
    }
    //MOBILE ADS KODLARI

    public override fun onPause() {
        // The banner is paused before the activity pauses and resumed after it resumes, and this
        // happens only when the layout holds an adView.
        if (findViewById<View>(R.id.adView) != null) {
            val adView = findViewById<AdView>(R.id.adView)
            adView.pause()
        }
        super.onPause()
    }

    public override fun onResume() {
        super.onResume()
        if (findViewById<View>(R.id.adView) != null) {
            val adView = findViewById<AdView>(R.id.adView)
            adView.resume()
        }
    }

    /**
     * Anchored to the fab so the snackbar appears above the button rather than over it.
     */
    fun snackbar(text: CharSequence): Snackbar {
        return Snackbar.make(snackbar, text, Snackbar.LENGTH_LONG).apply {
            anchorView = fab
        }
    }

    override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) {
        changeState(state, msg, true)
    }

    override fun trafficUpdated(profileId: Long, stats: TrafficStats) {
        // Only reports for profile id 0 update the stats bar; others are ignored.
        if (profileId == 0L) this.stats.updateTraffic(stats.txRate, stats.rxRate, stats.txTotal, stats.rxTotal)
    }

    /**
     * A state that can stop means a tap stops the service. In vpn mode, prepare returns an intent
     * when user consent is needed, and onActivityResult handles its result; a null intent means
     * consent exists and the start goes through onActivityResult with RESULT_OK. Other modes start
     * directly. Any Throwable, including a null state, is logged and dropped.
     */
    fun toggle() {
        try {
            if (state!!.canStop) Core.stopService() else
                if (DataStore.serviceMode == "vpn") {
                    val launchVpn = VpnService.prepare(this)
                    if (launchVpn != null) startActivityForResult(launchVpn, REQUEST_CONNECT) else {
                        onActivityResult(REQUEST_CONNECT, Activity.RESULT_OK, null)
                    }
                } else {
                    Core.startService()
                }
        } catch (e: Throwable) {
            printLog(e)
        }
    }

    override fun onPreferenceDataStoreChanged(store: RoomPreferenceDataStore, key: String) {
        when (key) {
            "serviceMode" -> {
                // Posted to the main-looper handler so that the rebind runs on the UI thread,
                // after the preference callback returns.
                handler.post {
                    connection.disconnect(this)
                    connection.connect(this, this)
                }
            }
        }
    }

    /**
     * Built once, on first access. The OR with 0xFF000000 sets the alpha byte, forcing the toolbar
     * color to be opaque; for example, 0x00336699 becomes 0xFF336699.
     */
    private val customTabsIntent by lazy {
        CustomTabsIntent.Builder().apply {
            setColorScheme(CustomTabsIntent.COLOR_SCHEME_SYSTEM)
            fun CustomTabColorSchemeParams.Builder.setColor(@ColorRes id: Int) {
                setToolbarColor(ActivityCompat.getColor(this@MainActivity, id) or 0xFF000000.toInt())
            }
            setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_LIGHT, CustomTabColorSchemeParams.Builder().apply {
                setColor(R.color.light_color_primary)
            }.build())
            setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_DARK, CustomTabColorSchemeParams.Builder().apply {
                setColor(R.color.dark_color_primary)
            }.build())
        }.build()
    }

    companion object {
        /**
         * Request code for the VPN consent activity; onActivityResult matches on it, and toggle
         * passes it directly.
         */
        private const val REQUEST_CONNECT = 1
    }
}
