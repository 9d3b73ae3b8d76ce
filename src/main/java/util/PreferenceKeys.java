/*
 * String keys for stored preferences, together with a few shared numeric constants and one mutable
 * flag. The non-final String fields can be reassigned at runtime. Any code that changes them
 * alters the key every later reader uses.
 */
package util;

public class PreferenceKeys {

    public static final String mixMusic = "mix_music";

    public static final String soundSettingChoose = "SoundSettingChoose";

    public static final String fcpTag = "fcp";
    /**
     * Process-wide mutable state with no synchronization. It starts as false until some code sets
     * it.
     */
    public static boolean flag;

    public static final String showHelp = "showHelp";

    public static final String clockInRecord = "clockInRecord";

    /**
     * Unlike the keys above, this and the following String keys are not final.
     */
    public static String challengeService = "challengeService";

    public static String meditationService = "meditationService";


    public static String emptyValue = "";

    public static String gaidUpload = "gaid_upload";

    public static String ratingPositiveClicked = "rating_positive_clicked";

    public static String notNowSomeDaysKey = "key_not_now_some_days";

    public static String newUser = "new_user";

    /**
     * Compile-time int constants are inlined into each caller, so a changed value only reaches
     * callers that are rebuilt.
     */
    public static final int requestCode = 1001;

    public static final int maxCount = 8;

    public static final int durationDays = 30;
    public static final String retainKey = "retain_key";
    public static final String retainWeekKey = "retain_week_key";
    public static final String syncingReport = "syncing_Report";

    public static final String noiseProTime = "noise_pro_time";
    public static final String noisePro = "noise_pro";

    public static final String rewardedAdTrends = "rewarded_ad_trends";
    public static final String rewardedTrendsVip = "rewarded_trends_vip";
    public static final String recordVipTime = "record_vip_time";

    public static final String backupDialogShowKey = "key_backup_dialog_show";

    public static final String rewardedAudioVip = "rewarded_audio_vip";

    public static final String mixSaveName = "mix_save_name";

}
