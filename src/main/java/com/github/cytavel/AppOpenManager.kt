/*
 * Loads app-open ads and shows one when the app process comes back to the foreground. fetchAd
 * tries three ad units in a fixed order: a failed load on the first requests the second, a failure
 * there requests the third, and a failure on the third sends a report; any success stores the ad
 * in appOpenAd. Activity callbacks keep currentActivity pointing at the latest started or resumed
 * activity. The process ON_START event calls showAdIfAvailable, which shows the stored ad at most
 * once every ten minutes and clears it afterwards so that a new one is fetched.
 */
package com.github.cytavel

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.appopen.AppOpenAd.AppOpenAdLoadCallback
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AppOpenManager(private val myApplication: App) : Application.ActivityLifecycleCallbacks,
    LifecycleObserver {
    private var loadNormalCallback: AppOpenAdLoadCallback? = null
    private var loadHigherCallback: AppOpenAdLoadCallback? = null
    private var loadHighCallback: AppOpenAdLoadCallback? = null
    var appOpenAd: AppOpenAd? = null
    private var currentActivity: Activity? = null
    /**
     * Starts at construction time, so no ad can show until ten minutes after the manager is
     * created.
     */
    private var LastShowAppADV = Date()
    fun fetchAd() {
        // have unused ad, no need to fetch another.
        if (isAdAvailable) {
            return
        }
        // This refers to loadHigherCallback before it is assigned below. That works because the
        // field is read only when a load fails, after fetchAd has set all three.
        loadHighCallback = object : AppOpenAdLoadCallback() {
            override fun onAdLoaded(ad: AppOpenAd) {
                // Called when an app open ad has loaded.
                appOpenAd = ad
            }

            // First fallback: a failure on AD_UNIT_ID retries with AD_UNITHigher_ID.
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                AppOpenAd.load(
                    myApplication,
                    AD_UNITHigher_ID,
                    adRequest,
                    AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                    loadHigherCallback
                )
            }
        }
        loadHigherCallback = object : AppOpenAdLoadCallback() {
            override fun onAdLoaded(ad: AppOpenAd) {
                // Called when an app open ad has loaded.
                appOpenAd = ad
            }

            // Second fallback: a failure on AD_UNITHigher_ID retries with AD_UNITNormal_ID.
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                AppOpenAd.load(
                    myApplication,
                    AD_UNITNormal_ID,
                    adRequest,
                    AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                    loadNormalCallback
                )
            }
        }
        loadNormalCallback = object : AppOpenAdLoadCallback() {
            override fun onAdLoaded(ad: AppOpenAd) {
                // Called when an app open ad has loaded.
                appOpenAd = ad
            }

            // Last link of the chain: nothing further is tried, the error code and message are
            // reported off the main thread, and appOpenAd stays null until a later fetchAd.
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                GlobalScope.launch(Dispatchers.Default) {
                    ADSReport().SendADSReport(
                        MainActivity.userID, MainActivity.applicationSign, MainActivity.applicationVersion,
                        MainActivity.applicationADMobID, MainActivity.applicationName, AD_UNITNormal_ID,
                        loadAdError.code, loadAdError.message
                    )
                }
            }
        } // Request an app open ad.
        // Starts the chain at AD_UNIT_ID; the callbacks above pass each failure on to the next
        // unit.
        AppOpenAd.load(
            myApplication,
            AD_UNIT_ID,
            adRequest,
            AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
            loadHighCallback
        )
    }

    /**
     * Built anew on each read, so each load in the chain sends its own request.
     */
    private val adRequest: AdRequest
        private get() = AdRequest.Builder().build()

    /**
     * Check if ad exists and can be shown.
     */
    val isAdAvailable: Boolean
        get() = appOpenAd != null

    /**
     * Fires for the whole process coming to the foreground, not for each activity. It resets
     * MainActivity's interstitial flag and shows an ad only when showADSInAPP is set.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        MainActivity.Companion.bInterstitialAdShow = false
        if (MainActivity.Companion.showADSInAPP) showAdIfAvailable()
    }

    /**
     * The ad is shown on the most recently started or resumed activity.
     */
    override fun onActivityStarted(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    /**
     * Shows the ad if one isn't already showing.
     */
    fun showAdIfAvailable() {
        // The last show time plus ten minutes. For example, if the last show was 3 minutes ago, c
        // lies 7 minutes ahead, the comparison is negative, and the call returns without showing
        // or fetching.
        val c = Calendar.getInstance()
        c.time = LastShowAppADV
        c.add(Calendar.MINUTE, 10)
        if (Date().compareTo(c.time) < 0) return
        if (isAdAvailable) {
            // Updated before show is called, so the ten-minute window counts from this attempt
            // even if the ad then fails to show.
            LastShowAppADV = Date()
            val fullScreenContentCallback: FullScreenContentCallback =
                object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        // Clearing the ad makes isAdAvailable false; otherwise fetchAd would
                        // return at once and no replacement would load.
                        appOpenAd = null
                        GlobalScope.launch(Dispatchers.Default) {
                            GlobalScope.launch(Dispatchers.Main) { fetchAd() }
                        }
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        // Called when fullscreen content failed to show.
                        appOpenAd = null
                        GlobalScope.launch(Dispatchers.Main) { fetchAd() }
                    }

                    override fun onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                    }
                }
            appOpenAd!!.setFullScreenContentCallback(fullScreenContentCallback)
            appOpenAd!!.show(currentActivity)
        } else {
            // With no ad held, a load starts instead, and the ad it brings shows on a later
            // foreground start.
            fetchAd()
        }
    }

    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}
    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityDestroyed(activity: Activity) {
        currentActivity = null
    }

    companion object {
        private const val AD_UNIT_ID = "YOUR_AD_UNIT_ID"
        private const val AD_UNITHigher_ID = "YOUR_HIGHER_AD_UNIT_ID"
        private const val AD_UNITNormal_ID = "YOUR_NORMAL_AD_UNIT_ID"
        private const val LOG_TAG = "AppOpenManager"
    }

    /**
     * Constructor.
     */
    init {
        // Registers for per-activity callbacks on the application and for process-wide events,
        // whose ON_START reaches onStart.
        myApplication.registerActivityLifecycleCallbacks(this)
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this)
    }
}
