package util

import android.content.Intent
import com.evdavan.aio.activity.MainActivity
import com.evdavan.aio.vip.PermanentVipActivity
import com.evdavan.aio.vip.RecommendWeekActivity
import com.evdavan.control.SleepSamplingService
import util.ui.PreferenceUtil

/**
 * Chooses which screen to open when the main activity starts, giving a pending deep link priority
 * over a two-step first-run sequence tracked in preferences. The first eligible call opens
 * PermanentVipActivity, the next opens RecommendWeekActivity with week 0, and later calls always
 * open PermanentVipActivity. isShowAppOpen reports true once both steps are recorded.
 */
object RecommendUtils {

    private const val OPEN_RECOMMEND1_KEY = "openRecommend1"
    private const val OPEN_RECOMMEND2_KEY = "openRecommend2"

    fun isShowAppOpen(): Boolean {
        return PreferenceUtil.getBooleanPref(OPEN_RECOMMEND1_KEY, false) && PreferenceUtil.getBooleanPref(OPEN_RECOMMEND2_KEY, false)
    }

    fun openRecommend(context: MainActivity) {
        DeepLinkUtils.show()
        // Returning here skips navigation, but any pending deep link type stays uncleared for a
        // later call.
        if (SleepSamplingService.stopRequested) return
        if (DeepLinkUtils.isDeepLink()) {
            DeepLinkUtils.startActivity(context)
        } else if (!PreferenceUtil.getBooleanPref(OPEN_RECOMMEND1_KEY, false)) {
            context.startActivity(Intent(context, PermanentVipActivity::class.java))
            // Each flag is written right after its screen is launched, so that step is not
            // repeated on later calls.
            PreferenceUtil.putBooleanPref(OPEN_RECOMMEND1_KEY, true)
        } else if (!PreferenceUtil.getBooleanPref(OPEN_RECOMMEND2_KEY, false)) {
            val intent = Intent(context, RecommendWeekActivity::class.java)
            intent.putExtra("week", 0)
            context.startActivity(intent)
            PreferenceUtil.putBooleanPref(OPEN_RECOMMEND2_KEY, true)
        } else {
            context.startActivity(Intent(context, PermanentVipActivity::class.java))
        }
    }
}
