/*
 * Parses an incoming link intent into shared pending state and later turns that state into a
 * screen change on the main activity. analysis fills type, data and url, isDeepLink reports
 * whether a type is pending, and startActivity consumes and clears it. analysis must therefore run
 * before startActivity for a link to take effect. Because the state lives in a process-wide
 * singleton, a second analysis overwrites a link that has not been consumed yet. show and destroy
 * only toggle the mainDisplay flag.
 */
package util

import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import com.orhanobut.logger.Logger
import com.evdavan.aio.activity.BreatheSettingActivity
import com.evdavan.aio.activity.ChallengeActivity
import com.evdavan.aio.activity.ChallengeExplain90Activity
import com.evdavan.aio.activity.ChallengeExplainActivity
import com.evdavan.aio.activity.MainActivity
import com.evdavan.aio.activity.MusicListActivity
import com.evdavan.aio.activity.WebViewActivity
import com.evdavan.aio.activity.MainTab
import util.ui.PreferenceUtil

object DeepLinkUtils {

    /**
     * Pending route name, where empty means nothing is pending; it is set to "H5" for web links
     * and to the router query value otherwise.
     */
    var type: String = ""
    /**
     * Only updated for non-web links that carry a data parameter; otherwise the previous value
     * stays.
     */
    var data: String = ""
    /**
     * The full raw link string, which is later passed to the web view for "H5".
     */
    var url: String = ""

    var mainDisplay = false

    fun analysis(intent: Intent) {
        val data = intent.data
        data?.let {
            url = it.toString()
            val uri = Uri.parse(url.replace("/#", ""))
            // Without an isapp parameter, type is left unchanged from any earlier link.
            uri.getQueryParameter("isapp")?.let { isApp ->
                if (isApp == "0") {
                    type = "H5"
                } else {
                    uri.getQueryParameter("router")?.let { router ->
                        type = router
                    }
                    Logger.e("type$type")
                    uri.getQueryParameter("data")?.let { d ->
                        this.data = d
                    }
                }
            }
        }
    }

    fun clearType() {
        type = ""
    }

    fun isDeepLink(): Boolean {
        return type.isNotEmpty()
    }

    fun show() {
        mainDisplay = true
    }

    fun destroy() {
        mainDisplay = false
    }

    fun startActivity(activity: MainActivity) {
        // The pending type is consumed before it is cleared
        val currentType = type
        clearType()
        // Unknown types fall through without navigating, but the type has still been cleared.
        when (currentType) {
            "record" -> activity.setCurrentTab(MainTab.RECORD)
            "H5" -> {
                val intent = Intent(activity, WebViewActivity::class.java)
                intent.putExtra("url", url)
                activity.startActivity(intent)
            }
            "music" -> {
                activity.startActivity(Intent(activity, MusicListActivity::class.java))
            }
            "breathe" -> {
                activity.startActivity(Intent(activity, BreatheSettingActivity::class.java))
            }
            "challenge21" -> {
                // The flag is true when the stored information string is non-empty; when it is
                // empty, the user is sent to the explanation screen with show=true.
                MainActivity.wasStatusBarShown = !TextUtils.isEmpty(PreferenceUtil.getStringPref(ChallengeExplainActivity.informationKey, ""))
                val intent = if (!MainActivity.wasStatusBarShown) Intent(activity, ChallengeExplainActivity::class.java).apply { putExtra("show", true) }
                else {
                    Intent(activity, ChallengeActivity::class.java)
                }
                activity.startActivity(intent)
            }
            "challenge90" -> {
                // Same choice as challenge21, but using the 90-day explanation screen.
                MainActivity.wasStatusBarShown = !TextUtils.isEmpty(PreferenceUtil.getStringPref(ChallengeExplainActivity.informationKey, ""))
                val intent = if (!MainActivity.wasStatusBarShown) Intent(activity, ChallengeExplain90Activity::class.java).apply { putExtra("show", true) }
                else {
                    Intent(activity, ChallengeActivity::class.java)
                }
                activity.startActivity(intent)
            }
        }
    }
}
