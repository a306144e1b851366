/*
 * Runs the launch screen: it posts the package name to a remote URL, splits a bundled raw list
 * into a version number and two text sections, then loads an interstitial ad. If the load fails,
 * the screen jumps straight to MainActivity. If it succeeds, a start button appears, and its click
 * saves settings and then shows either the ad or an update dialog. The isSplash flag and
 * mInterstitialAd are shared with InterstitialContentCallback, which finishes the hand-off after
 * the ad. localUrl must fill the parsed fields before resumeActivity runs, because resumeActivity
 * reads them with non-null assertions.
 */
package com.evmevia.korea.vpn

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.github.shadowsocks.database.PrivateDatabase
import com.github.shadowsocks.utils.DirectBoot
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.HashMap
import sppedvpn.VpnEncrypt

class SplashActivity : AppCompatActivity() {

    var sunucular: String? = null

    /**
     * Set when an ad loads and cleared by a failed load or by InterstitialContentCallback;
     * resumeActivity asserts it is non-null.
     */
    var mInterstitialAd: InterstitialAd? = null
    var button: Button? = null
    /**
     * While true, the ad callbacks may navigate to MainActivity; a failed load sets it to false.
     */
    var isSplash = true
    var error = 0
    var ulkeler: String? = null


    /**
     * Filled from section 1 of the raw list in localUrl and compared in resumeActivity to choose
     * between the update dialog and the ad.
     */
    var latestAppVersion = 0

    /**
     * Sends a fire-and-forget POST whose single form field is keyed by the app_name string, with
     * the package name as its value. Both listeners are empty, so the reply and any failure are
     * ignored.
     */
    fun checkVPN(url: String) {
        val newRequestQueue: RequestQueue =
            Volley.newRequestQueue(applicationContext, HurlStack())
        val stringRequest: StringRequest = object : StringRequest(
            Method.POST, url,
            Response.Listener {
            },
            Response.ErrorListener { }) {
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params[getString(R.string.app_name)] = packageName
                return params
            }
        }
        newRequestQueue.add(stringRequest)
    }

    /**
     * Requests one interstitial ad, and its outcome decides how the splash proceeds; this is the
     * last setup step started from localUrl.
     */
    fun loadAd() {
        val adRequest: AdRequest = AdRequest.Builder().build()
        InterstitialAd.load(
            this,
            getString(R.string.admob_interstitial),
            adRequest,
            object : InterstitialAdLoadCallback() {
                // A failed load skips the ad entirely and clears isSplash, so no later callback
                // navigates a second time.
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    if (isSplash) {
                        mInterstitialAd = null
                        isSplash = false
                        startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                        finish()
                    }
                }

                // The ad is kept but not shown yet; in this code it is shown only after the user
                // taps the revealed button.
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    mInterstitialAd = interstitialAd
                    if (isSplash) {
                        button!!.text = "Start VPN"
                        button!!.visibility = View.VISIBLE
                        button!!.setOnClickListener { resumeActivity() }
                    }
                }
            })
    }

    fun localUrl() {
        val sp: SharedPreferences =
            getSharedPreferences(applicationContext.packageName, MODE_PRIVATE)

        // The fields below belong to this screen, so the list is parsed whenever this screen
        // has not read it yet, on the first launch and on every later one.
        val first = sp.getInt("World_First", 0)
        if (first == 0 || sunucular == null) {
            val edit: SharedPreferences.Editor = sp.edit()
            // The flag is saved before parsing; a later start parses again all the same, as its
            // sunucular is still null.
            edit.putInt("World_First", 1)
            edit.apply()
            val text: StringBuilder = StringBuilder()
            val input: InputStream = resources.openRawResource(R.raw.list)
            val br = BufferedReader(
                InputStreamReader(
                    input
                )
            )
            var line: String? = ""
            while (true) {
                try {
                    line = br.readLine()
                    if (line == null) break
                } catch (ex: IOException) {
                    ex.printStackTrace()
                }
                text.append(line)
                text.append('\n')
            }
            input.close()
            // The list is split by "TYPE" into: app version, countries, servers
            // Splitting on "TYPE" leaves any text before the first marker in element 0, so the
            // version, countries and servers sit at indexes 1, 2 and 3; a file with fewer than
            // three markers throws an index error here.
            val sections = text.toString().split("TYPE").toTypedArray()
            // Section 1 is converted without trimming, so it must hold digits only, with no spaces
            // or line breaks, or toInt throws NumberFormatException.
            latestAppVersion = sections[1].toInt()
            ulkeler = sections[2].trim()
            sunucular = sections[3].trim()
            VpnEncrypt.aesData(sunucular!!)
        }
        loadAd()
    }

    /**
     * The button is looked up and Mobile Ads initialized before localUrl requests the ad, because
     * onAdLoaded dereferences the button.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_splash)
        button = findViewById(R.id.buttonstart)
        MobileAds.initialize(this, InitCompleteListener)
        checkVPN(getString(R.string.requestUrl))
        localUrl()
    }

    /**
     * Runs from the start button. It stores the countries section and the flag, calls
     * profileDao.deleteAll and DirectBoot.clean, and passes the server section to
     * VpnEncrypt.aesData before choosing the next screen.
     */
    fun resumeActivity() {
        val sp: SharedPreferences =
            getSharedPreferences(applicationContext.packageName, MODE_PRIVATE)
        val edit: SharedPreferences.Editor = sp.edit()
        edit.putString("country", ulkeler)
        edit.putInt("World_First", 1)
        edit.apply()
        PrivateDatabase.profileDao.deleteAll()
        DirectBoot.clean()
        VpnEncrypt.aesData(sunucular!!)
        // Any version above 7 shows the update dialog instead of the ad, so the splash never
        // moves on to MainActivity by itself in that case.
        if (latestAppVersion > 7) {
            // Hiding the button stops it from being tapped again while the dialog is open.
            button!!.visibility = View.INVISIBLE
            // Any exception while building or showing the dialog is swallowed, which leaves the
            // splash on screen with the button hidden.
            try {
                val alertDialogBuilder = AlertDialog.Builder(this)
                alertDialogBuilder.setTitle("New version available")
                alertDialogBuilder.setMessage("A new version of the application is available please click below to update the latest version.")
                alertDialogBuilder.setPositiveButton(
                    "Update Now!"
                ) { _, _ ->
                    val appName = packageName
                    // The store app is tried first; if nothing handles the market scheme,
                    // ActivityNotFoundException leads to the web-page fallback below.
                    try {
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=$appName")
                            )
                        )
                    } catch (ignored1: ActivityNotFoundException) {
                        val webUrl: String =
                            "https://play.google.com/store/apps/details?id=$appName"
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(webUrl)
                            )
                        )
                    }
                }
                val alertDialog: AlertDialog = alertDialogBuilder.create()
                alertDialog.show()
            } catch (ignored: Exception) {
            }
        } else {
            // The callback is attached before show so that a dismissal or a show failure reaches
            // InterstitialContentCallback, which moves on to MainActivity.
            mInterstitialAd!!.fullScreenContentCallback = InterstitialContentCallback(this)
            mInterstitialAd!!.show(this)
        }
    }
}
