/*
 * Defines analytics event keys and small helpers for building event payloads; each key joins an
 * event name and a number with '#', which parseCount reads back.
 */
package util.analytics;

import android.content.Context;
import android.os.Bundle;

public class FirebaseEventUtil {
    public static final String TAG = "FirebaseUtil";

    /**
     * Static and false until set; while false, sendEvent skips its debug branch.
     */
    public static boolean debugEnabled;
    /**
     * Returns a new Bundle holding just one long under the given key.
     */
    public static Bundle createLongBundle(String key, long values){
        Bundle  bundle = new Bundle();
        bundle.putLong(key, values);
        return bundle;

    }

    // Returns the number that follows '#' in the key
    public static long parseCount(String str){
        // Splits on '#' and parses the second piece, so "ad_inter_count_in_lullaby#3" gives 3; a
        // key without '#' throws ArrayIndexOutOfBoundsException, and a non-numeric suffix throws
        // NumberFormatException.
        return Long.parseLong(str.split("#")[1]);
    }

    public static void logMessage(String eventName, String logInfo){
        // Catches Throwable, so nothing raised here reaches the caller.
        try {
            String log = "sendLog   " + eventName + ", " + logInfo;
        }catch (Throwable t){
            t.printStackTrace();
        }
    }

    // No-op
    public static void sendSimpleEvent(Context context, String eventActionName) {
    }

    // No-op
    public static void sendStringEvent(Context context, String eventActionName, String value){
    }

    // No-op
    public static void sendLongEvent(Context context, String eventActionName, long value){
    }

    /**
     * Keys below follow the name#number form that parseCount expects.
     */
    public static String vipGuidePay1 = "vip_guide_pay1#7";
    public static String vipPay2 = "vip_pay2#0";
     //VIP
     public static String vipGuideCloseAppearTime = "vip_guide_close_appear_time#0";

    public static String anNoiseFree = "an_noise_free#0";

    //review event
    public static String reviewButton = "review_button#0";

    //广告相关
    public static String adGiftboxIcon = "ad_giftbox_icon#0";
    public static String adTrackingSwitch = "ad_tracking_switch#0";
    public static String adInterCountInLullaby = "ad_inter_count_in_lullaby#3";

    //电商功能埋点
    public static String dianshangShow = "dianshang_show#0";

    public static String vipLong = "vip_long#0";

    public static void sendEvent(Context context, String name, Bundle params){
        // Any Throwable is swallowed without output, so callers never see a failure.
        try {
            if(debugEnabled) {
                //for debug
                String log = "sendEvent " + name + ", " + params;
            }
        }catch (Throwable throwable){

        }

    }
}
