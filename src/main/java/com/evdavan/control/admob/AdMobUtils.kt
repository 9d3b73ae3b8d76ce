/*
 * Limits how often each ad key is shown by keeping a per-key show record, stored as JSON in
 * preferences, that counts shows inside a 24-hour window. determineShowAd reads that record and
 * resets an expired window, and recordAdShow increments the count and stamps the window start on
 * the first show. showAdForKey sends an analytics event for the two interstitial keys. The public
 * flags, the load/show entry points and the rewarded and app-open state sit alongside this
 * counting logic.
 */
package com.evdavan.control.admob

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import util.JsonUtil
import util.TimeSync
import util.analytics.FirebaseEventUtil
import util.ui.PreferenceUtil

object AdMobUtils {

    const val HOME_INTERSTITIAL_KEY = "home_interstitial"
    const val MUSIC_INTERSTITIAL_KEY = "music_interstitial"

    const val REWARDED_KEY = "rewarded_key"
    const val APP_OPEN_KEY = "app_open_key"


    @JvmField
    var showAdType = false
    @JvmField
    var interstitialAdLoad = false

    /** True while a full-screen ad is on screen (none is shown in this build). */
    @JvmField
    var isShowing = false

    private var homeInterstitialShown = false
    private var musicInterstitialShown = false

    private val interstitialAdIds = arrayOf("", "")
    private val rewardedAdIds = arrayOf("","")
    private val nativeAdIds = ""
    private var rewardedAdLoaded =  false
    private var rewardedAdTime = 0L


    /**
     * Google Ad
     */
    fun init(context: Context) {

    }

    fun isRewardedAd(): Boolean {

        return false
    }

    /**
     * Returns true while [key] has been shown fewer than [count] times in the last 24 hours;
     * an expired window resets the stored count.
     */
    fun determineShowAd(key: String, count: Int = 3): Boolean {
        // The same preference key holds both the show count and the window start time.
        val adRecord = JsonUtil.fromJson(
            PreferenceUtil.getStringPref(key, ""),
            AdShowRecord::class.java
        )
        val currentTime = TimeSync.currentTime()
        // The window is 24*60*60*1000 = 86,400,000 ms, measured from the first recorded show. For
        // example, a check at T+86,400,000 after a first show at T resets the count to 0 and
        // returns true. The time is left as it was here; recordAdShow sets a new one when the
        // count is 0.
        if (currentTime - adRecord.time >= 24 * 60 * 60 * 1000L) {
            adRecord.count = 0
            PreferenceUtil.putStringPref(key, JsonUtil.toJson(adRecord))
            return true
        }
        // With the default count of 3, stored counts 0, 1 and 2 allow a show, and a count of 3
        // blocks it.
        return adRecord.count < count
    }


    private fun recordAdShow(key: String) {
        // An empty key returns early, so nothing is written under an empty preference name.
        if (TextUtils.isEmpty(key)) return
        val adRecord = JsonUtil.fromJson(
            PreferenceUtil.getStringPref(key, ""),
            AdShowRecord::class.java
        )
        // The start is stamped only when the count is 0, so the window runs from the first show
        // after a reset, not from the latest show.
        if (adRecord.count == 0) {
            adRecord.time = TimeSync.currentTime()
        }
        adRecord.count = adRecord.count + 1
        PreferenceUtil.putStringPref(key, JsonUtil.toJson(adRecord))
    }


    private fun showAdForKey(activity: Activity, key: String, type: String ) {
        // Both keys send the same event, named only by type; any other key sends nothing.
        if (key == HOME_INTERSTITIAL_KEY) {
            FirebaseEventUtil.sendSimpleEvent(activity, "" + type)
        } else if (key == MUSIC_INTERSTITIAL_KEY) {
            FirebaseEventUtil.sendSimpleEvent(activity, "" + type)
        }
    }


    private var interstitialLoadTime: Long = 0L
    private var rewardedLoadTime: Long = 0L

    private fun wasLoadTimeLessThanNHoursAgo(loadTime: Long): Boolean {
        // 4 * 3,600,000 = 14,400,000 ms, measured with System.currentTimeMillis rather than
        // TimeSync.
        return (System.currentTimeMillis() - loadTime) < (4 * 3600000L) // 4 hours in milliseconds
    }


    // 开屏广告
    private val appOpenAdId =
        ""
    private var appOpenAdLoaded = false

    fun loadOpenAd(context: Activity, force: Boolean = false) {
        return
    }

    fun showOpenAd(activity: Activity, isShow: Boolean = true, reward: () -> Unit) {

    }

    fun loadInterstitialAd(activity: Activity, key: String, show: Boolean) {
    }

    fun showInterstitialAd(activity: Activity, show: () -> Unit = {}) {

    }


    fun showRewardedAd(activity: Activity) {
        // Uses the defaults: force is false and reward does nothing.
        showRewardedAd(activity, REWARDED_KEY)
    }


    fun loadRewardedAd(activity: Activity) {

    }

    fun showRewardedAd(
        activity: Activity,
        key: String = REWARDED_KEY,
        force: Boolean = false,
        reward: () -> Unit = {}
    ) {

    }

}
