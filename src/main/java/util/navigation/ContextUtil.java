/*
 * Static helpers that fetch system services from a Context and launch activities, mail, SMS, URL
 * views and services through intents. Most launch methods wrap the start call in a try block and
 * drop any failure, so a caller gets no signal when nothing handles the intent. The class-based
 * starters all funnel into startActivityWithOptions, which builds an explicit intent and hands it
 * to startIntent, while the for-result variants call the Activity or Fragment directly.
 * sendEmailWithFile turns a file path into a FileProvider URI and delegates to
 * sendEmailWithAttachment.
 */
package util.navigation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.storage.StorageManager;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.evdavan.aio.R;

import java.io.File;

import util.LogUtil;
import util.analytics.FirebaseEventUtil;

public class ContextUtil {
    private static final String TAG = "ContextUtil";

    /**
     * Returns null for a null context instead of throwing, so callers must check the result; the
     * same holds for the two getters below.
     */
    public static ActivityManager getActivityManager(Context context) {
        return context != null ? (ActivityManager) context.getSystemService("activity") : null;
    }

    public static PackageManager getPackageManager(Context context) {
        return context != null ? context.getPackageManager() : null;
    }

    public static StorageManager getStorageManager(Context context) {
        return context != null ? (StorageManager) context.getSystemService("storage") : null;
    }

    /**
     * Reads the versionCode of this app's own package; if the lookup throws NameNotFoundException
     * the fallback 200 is returned, but a null context is not guarded and throws.
     */
    public static int getVersionCode(Context mContext) {
        int verCode = 200;
        try {
            PackageInfo packInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            verCode = packInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        return verCode;
    }

    public static void openUrlResource(Context context, int urlResId) {
        openUrl(context, context.getString(urlResId));
    }

    public static void openUrl(Context context, CharSequence url) {
        try {
            // Any failure, including a null url or no app able to view the URI, is swallowed
            // silently.
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url.toString()));
            intent.setFlags(268435456);
            context.startActivity(intent);
        } catch (Exception ex) {
        }
    }

    public static void sendEmail(Context context, String emailAddress, String title, String message) {
        try {
            // Sends one recipient, subject and body; failures such as no matching app are
            // swallowed.
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setFlags(268435456);
            intent.setType("plain/text");
            intent.putExtra("android.intent.extra.EMAIL", new String[]{emailAddress});
            intent.putExtra("android.intent.extra.SUBJECT", title);
            intent.putExtra("android.intent.extra.TEXT", message);
            context.startActivity(intent);
        } catch (Exception ex) {
        }
    }

    public static void sendEmailWithAttachment(
            Context context, String emailAddress, String title, String message, Uri fileUri) {
        try {
            LogUtil.log(TAG, "sendEmailOctetStream, " + fileUri);
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("application/octet-stream");
            intent.setFlags(268435456);
            intent.putExtra("android.intent.extra.EMAIL", new String[]{emailAddress});
            intent.putExtra("android.intent.extra.SUBJECT", title);
            intent.putExtra("android.intent.extra.TEXT", message);
            intent.putExtra("android.intent.extra.STREAM", fileUri);
            // Wraps the send intent in a chooser titled from a string resource; the new-task flag
            // is added to the chooser itself because that is the intent actually started, and
            // flags on the inner intent are not copied onto it.
            Intent sender = Intent.createChooser(intent, context.getString(R.string.more_fragment_feedback_choose_email));
            sender.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(sender);
        } catch (Throwable ex) {
            LogUtil.logError(TAG, "sendEmailOctetStream", ex);
        }
    }

    public static void sendEmailWithFile(
            Context context, String emailAddress, String title, String message, String filePath) {
        try {
            LogUtil.log(TAG, "sendEmailWithFiles, " + filePath);
            // The authority must equal one a FileProvider declares in the manifest, e.g. package
            // name "a.b" gives "a.b.provider"; getUriForFile throws if no such provider exists or
            // the file lies outside its configured paths, which lands in the catch below.
            String authority = context.getApplicationContext().getPackageName() + ".provider";
            Uri fileUri = FileProvider.getUriForFile(context, authority, new File(filePath));
            sendEmailWithAttachment(context, emailAddress, title, message, fileUri);
        } catch (Throwable ex) {
            LogUtil.logError(TAG, "sendEmailWithFiles, ", ex);
        }
    }

    public static void sendSms(Context context, String phoneNumber, String content) {
        try {
            Intent sendIntent = new Intent("android.intent.action.SENDTO");
            sendIntent.setFlags(268435456);
            // The body is the content, a space, then the number, so content "Hi" and number "555"
            // give body "Hi 555", while the recipient itself comes from the smsto URI.
            sendIntent.putExtra("sms_body", content + " " + phoneNumber);
            sendIntent.setType("vnd.android-dir/mms-sms");
            sendIntent.setData(Uri.parse("smsto:" + phoneNumber));
            context.startActivity(sendIntent);
        } catch (Exception ex) {
        }
    }

    public static void startIntent(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (Exception ex) {
        }
    }


    public static void startActivityClass(Context context, Class<?> cls) {
        // Uses the same fixed flag value as startActivityWithBundle and adds no extras.
        startActivityWithOptions(context, cls, 268435456, null);
    }

    public static void startActivityClassWithFlags(Context context, Class<?> cls, int flags) {
        startActivityWithOptions(context, cls, flags, null);
    }

    public static void startActivityWithOptions(Context context, Class<?> cls, int flags, Bundle bundle) {
        try {
            Intent intent = new Intent(context, cls);
            // -1 is a sentinel meaning keep the intent's default flags; any other value, including
            // 0, replaces them.
            if (flags != -1) {
                intent.setFlags(flags);
            }
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            // startIntent already swallows launch failures; this outer catch covers building the
            // intent.
            startIntent(context, intent);
        } catch (Exception ex) {
        }
    }

    public static void startActivityWithBundle(Context context, Class<?> cls, Bundle bundle) {
        startActivityWithOptions(context, cls, 268435456, bundle);
    }

    public static void startActivityForResult(Activity context, Class<?> cls, int requestCode) {
        startActivityForResultWithBundle(context, cls, requestCode, null);
    }

    @SuppressLint("NewApi")
    public static void startActivityForResultWithBundle(Activity context, Class<?> cls, int requestCode, Bundle bundle) {
        try {
            // The bundle is passed as the options argument of startActivityForResult, not as
            // extras, so unlike startActivityWithOptions its contents do not reach the started
            // activity's extras.
            context.startActivityForResult(new Intent(context, cls), requestCode, bundle);
        } catch (Exception ex) {
        }
    }

    public static void startFragmentActivityForResult(Fragment context, Class<?> cls, int requestCode) {
        startFragmentActivityForResultWithBundle(context, cls, requestCode, null);
    }

    @SuppressLint("NewApi")
    public static void startFragmentActivityForResultWithBundle(Fragment context, Class<?> cls, int requestCode, Bundle bundle) {
        try {
            // Calls the fragment's own startActivityForResult so the result returns to the
            // fragment; a fragment not attached to an activity makes this throw, and that is
            // swallowed.
            context.startActivityForResult(new Intent(context.getContext(), cls), requestCode, bundle);
        } catch (Exception ex) {
        }
    }

    public static void startForegroundServiceSafe(@NonNull Context context, @NonNull Intent intent, String trigger) {
        try {
            // Logging runs in its own try so a failure there never stops the service start below.
            ComponentName componentName = intent.getComponent();
            FirebaseEventUtil.logMessage(TAG, "startForegroundService, "
                    + trigger + ", "
                    + ((componentName != null) ? componentName.getClassName() : ""));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        try {
            // From Android O on, startForegroundService is used and the started service must then
            // call startForeground promptly; earlier versions use plain startService, and any
            // exception from either call is printed and swallowed.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
}
