/*
 * Builds plain-text diagnostic blocks for user feedback: a full report with app, device, locale,
 * permission, clock and sleep-record details, and a shorter one for free users. The full report
 * pulls stored records through buildRecordsDump, which labels each one with checkFeedbackStatus.
 * isValidSection applies the same checks to a SectionModel and returns only pass or fail.
 * mapSkuToProduct and soundTypeName are independent lookups from purchase SKUs and sound type
 * codes to short labels.
 */
package util;

import android.content.Context;
import android.os.Build;

import app.audio.db.SampleDbHelper;

import com.evdavan.aio.R;
import com.evdavan.aio.bean.SectionModel;
import com.evdavan.aio.bean.UserFeedbackEntity;
import com.evdavan.aio.sleeping.SleepingActivity;
import com.evdavan.aio.vip.VipSettings;

import java.util.List;

import util.navigation.LocaleUtil;
import util.navigation.ContextUtil;

public class FeedbackHelper {

    /**
     * Each entry is a "Label: value" line between dashed rules, and the leading blank lines
     * separate the block from any text it is appended to. Current Time is the local clock in
     * milliseconds and Service Time comes from TimeSync, so the two can be compared side by side.
     * The Records entry runs a database query.
     */
    public static String buildDeviceInfo(Context context) {
        StringBuilder sb = new StringBuilder();
        String appVer = TimeUtils.getVersionName(context);
        // The code is wrapped in parentheses and appended straight after the name, e.g. name 2.1
        // and code 57 give App Version: 2.1(57).
        String appVerCode = "(" + ContextUtil.getVersionCode(context) + ")";

        sb.append("\n\n");
        sb.append("----------------------------------------------------------\n");
        sb.append("App Package Name: ").append(context.getPackageName()).append("\n");
        sb.append("App Version: ").append(appVer).append(appVerCode).append("\n");
        sb.append("OS Version: ").append(Build.VERSION.RELEASE).append("\n");
        sb.append("Manufacturer: ").append(Build.MANUFACTURER).append("\n");
        sb.append("Device model: ").append(Build.MODEL).append("\n");
        sb.append("ROM: ").append(Build.DISPLAY).append("\n");
        sb.append("AID: ").append(DeviceIdUtils.getEncodedDeviceId(context)).append("\n");
        sb.append("Pro: ").append(VipSettings.isVip()).append("\n");
        sb.append("Language: ").append(LocaleUtil.getLanguage(context)).append("\n");
        sb.append("Audio Permission Granted: ").append(SleepingActivity.isPermissionGranted(context)).append("\n");
        sb.append("Time Zone: ").append(TimeZoneUtil.getTimeZone()).append("\n");
        sb.append("Current Time: ").append(System.currentTimeMillis()).append("\n");
        sb.append("Service Time: ").append(TimeSync.currentTime()).append("\n");
        // Records spans several lines because buildRecordsDump ends every record with a newline;
        // the extra blank line keeps the closing rule apart from the last record.
        sb.append("Records: ").append(buildRecordsDump(context)).append("\n\n");
        sb.append("----------------------------------------------------------\n\n");
        return sb.toString();
    }

    /**
     * Shorter variant with no package name, ROM, VIP flag, permission, clock or record data; it
     * opens with the localized free_tips string instead.
     */
    public static String buildFreeDeviceInfo(Context context) {
        StringBuilder sb = new StringBuilder();
        String appVer = TimeUtils.getVersionName(context);
        String appVerCode = "(" + ContextUtil.getVersionCode(context) + ")";

        sb.append("\n\n");
        sb.append("----------------------------------------------------------\n");
        sb.append(context.getString(R.string.free_tips)).append("\n");
        sb.append("App Version: ").append(appVer).append(appVerCode).append("\n");
        sb.append("OS Version: ").append(Build.VERSION.RELEASE).append("\n");
        sb.append("Manufacturer: ").append(Build.MANUFACTURER).append("\n");
        sb.append("Device model: ").append(Build.MODEL).append("\n");
        sb.append("AID: ").append(DeviceIdUtils.getEncodedDeviceId(context)).append("\n");
        sb.append("Language: ").append(LocaleUtil.getLanguage(context)).append("\n\n");
        sb.append("----------------------------------------------------------\n\n");
        return sb.toString();
    }


    /**
     * Returns true only when a section passes every check in order: mark equals -1, percent at
     * least 30, service start and end each within 15 minutes (900,000 ms) of the section start and
     * end when a service start is known, and a length of at least 6 hours (21,600,000 ms).
     * Example: 22:00 to 05:30 is 7.5 h; service times 10 and 15 minutes off pass, since exactly
     * 900,000 ms is not above the limit.
     */
    public static boolean isValidSection(SectionModel sectionRecord) {
        if (sectionRecord.mark != -1) {
            return false;
        }
        if (sectionRecord.percent < 30) {
            return false;
        }
        // A service start of -1 or 0 means no server times are present, so both drift checks are
        // skipped.
        if (sectionRecord.serviceStartTime != -1 && sectionRecord.serviceStartTime != 0) {
            if (Math.abs(sectionRecord.serviceStartTime - sectionRecord.sectionStartDate) > 15 * 60 * 1000) {
                // IF StartTime
                return false;
            }
            if (Math.abs(sectionRecord.serviceEndTime - sectionRecord.sectionEndDate) > 15 * 60 * 1000) {
                // IF EndTime
                return false;
            }
        }
        if (sectionRecord.sectionEndDate - sectionRecord.sectionStartDate < 6 * 60 * 60 * 1000) {
            return false;
        }
        return true;
    }

    /**
     * Runs the same checks as isValidSection on a stored record, but writes which check failed
     * first into the record state: F for a mark other than -1, F1 for percent below 30, F2 and F3
     * for start or end drift over 15 minutes, F4 for a section under 6 hours, and T when all pass.
     * The first failure wins, so mark 2 with percent 10 gives F, not F1.
     */
    private static void checkFeedbackStatus(UserFeedbackEntity it) {
        if (it.getMark() != -1) {
            it.setRecordState("F");
        } else if (it.getPercent() < 30) {
            it.setRecordState("F1");
        } else if (it.getServiceStartTime() != -1 && it.getServiceStartTime() != 0
                && Math.abs(it.getServiceStartTime() - it.getStartDate()) > 15 * 60 * 1000) {
            // IF StartTime
            it.setRecordState("F2");
        } else if (it.getServiceStartTime() != -1 && it.getServiceStartTime() != 0
                && Math.abs(it.getServiceEndTime() - it.getEndDate()) > 15 * 60 * 1000) {
            // IF EndTime
            it.setRecordState("F3");
        } else if (it.getEndDate() - it.getStartDate() < 6 * 60 * 60 * 1000) {
            // IF Duration
            it.setRecordState("F4");
        } else {
            it.setRecordState("T");
        }
    }

    /**
     * Unknown SKUs fall back to PurchasePro_success; switching on a null String throws
     * NullPointerException. Example: sm_2year maps to year_TZS_29.
     */
    public static String mapSkuToProduct(String purchaseSku) {
        String purchaseProduct = "PurchasePro_success";
        switch (purchaseSku) {
            case "yearly_29.99_trial_0406":
                purchaseProduct = "year_9";
                break;
            case "year_19.99_ctybased_0401":
                purchaseProduct = "year_19";
                break;
            case "sm_2year":
                purchaseProduct = "year_TZS_29";
                break;
            case "week_4.99_country_0401":
                purchaseProduct = "week_4";
                break;
            case "year_29.99_country_0401":
                purchaseProduct = "year_29";
                break;
            case "month_9.99_country_0401":
                purchaseProduct = "month_9";
                break;
        }
        return purchaseProduct;
    }

    /**
     * Reads every section log through the SampleDbHelper singleton and writes one bracketed,
     * comma-separated line per record: ids, mark, percent, start and end dates formatted with
     * shortYearDateTimeFormat, raw service times, rating, state and app code. An empty list yields
     * an empty string.
     */
    private static String buildRecordsDump(Context context) {
        SampleDbHelper sampleDbHelper = SampleDbHelper.getInstance(context);
        List<UserFeedbackEntity> userFeedbackEntities = sampleDbHelper.querySectionLogs();
        StringBuffer stringBuilder = new StringBuffer();
        for (UserFeedbackEntity userFeedbackEntity : userFeedbackEntities) {
            // Must run before formatting so the state column shows the result of the current
            // checks.
            checkFeedbackStatus(userFeedbackEntity);
            stringBuilder.append("[")
                    .append(userFeedbackEntity.getSectionId())
                    .append(",")
                    .append(userFeedbackEntity.getStartSampleId())
                    .append(",")
                    .append(userFeedbackEntity.getMark())
                    .append(",")
                    .append(userFeedbackEntity.getPercent())
                    .append(",")
                    .append(TimeFormatter.shortYearDateTimeFormat.format(userFeedbackEntity.getStartDate()))
                    .append(",")
                    .append(TimeFormatter.shortYearDateTimeFormat.format(userFeedbackEntity.getEndDate()))
                    .append(",")
                    .append(userFeedbackEntity.getServiceStartTime())
                    .append(",")
                    .append(userFeedbackEntity.getServiceEndTime())
                    .append(",")
                    .append(userFeedbackEntity.getRating())
                    .append(",")
                    .append(userFeedbackEntity.getRecordState())
                    .append(",")
                    .append(userFeedbackEntity.getAppCode())
                    .append("]")
            ;
            stringBuilder.append("\n");
        }
        return stringBuilder.toString();
    }

    /**
     * Maps sound type codes 1 to 13 to English labels; any other code returns an empty string.
     */
    public static String soundTypeName(int sonudType) {
        String soundTypeName = "";
        switch (sonudType) {
            case 3:
                soundTypeName = "flatulence";
                break;
            case 5:
                soundTypeName = "cough";
                break;
            case 9:
                soundTypeName = "other";
                break;
            case 10:
                soundTypeName = "babyCrying";
                break;
            case 11:
                soundTypeName = "laughter";
                break;
            case 2:
                soundTypeName = "snore";
                break;
            case 4:
                soundTypeName = "bruxism";
                break;
            case 12:
                soundTypeName = "sigh";
                break;
            case 1:
                soundTypeName = "dreamtalk";
                break;
            case 7:
                soundTypeName = "environment ";
                break;
            case 8:
                soundTypeName = "footstep";
                break;
            case 6:
                soundTypeName = "animal";
                break;
            case 13:
                soundTypeName = "breathing";
                break;
        }
        return soundTypeName;
    }
}
