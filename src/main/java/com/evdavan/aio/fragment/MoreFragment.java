/*
 * Builds the "More" settings page. createView looks up each row and routes clicks from all of them
 * through one shared consumer to handleClick. handleClick finds the clicked row by reference, then
 * opens a screen, dialog, URL or email and usually logs an analytics event. The pro row and the
 * auto-backup row depend on the VIP state and on a stored subscription code: -3 and -4 show a
 * manage-subscription dialog instead of the purchase page. A preference listener is registered in
 * createView and removed in onDestroyView, and it keeps the pro row hidden while the user is VIP.
 */
package com.evdavan.aio.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.StringRes;

import com.evdavan.aio.R;
import com.evdavan.aio.activity.AboutActivity;
import com.evdavan.aio.activity.AlarmManageActivity;
import com.evdavan.aio.activity.GiftCodeActivity;
import com.evdavan.aio.alarm.RemindSettingActivity;
import com.evdavan.aio.vip.VipNavigator;
import com.evdavan.aio.vip.VipSettings;
import com.evdavan.view.RatingStartDialog;

import util.FeedbackHelper;
import util.LogUtil;
import util.analytics.FirebaseEventUtil;
import util.navigation.ContextUtil;
import util.rxview.DensityUtil;
import util.rxview.RxView;
import util.ui.PreferenceUtil;

public class MoreFragment extends CommonFragment {
    public static final String TAG = "MoreFragment";
    private View remindContainer;
    private View feedbackContainer;
    private View faqContainer;
    private View aboutContainer;
    private View shareContainer;
    private View translateContainer;
    private View contactContainer;
    private LinearLayout backupSettingContainer;
    private ImageView backupImage;
    private View vipContainer;
    private View codeSettingContainer;
    private View alarmSettingContainer;
    private RelativeLayout kfContainer;
    /**
     * Mirrors the "auto_backup" preference. It is loaded in createView and flipped by each click
     * on the backup row, but only when the user is VIP.
     */
    boolean rsBackup = false;

    /**
     * Resolves the string through the host activity. requireActivity throws IllegalStateException
     * when the fragment is detached, so call this only while attached.
     */
    private String getResString(@StringRes int res) {
        return requireActivity().getResources().getString(res);
    }

    /**
     * One consumer serves every row. handleClick tells rows apart by comparing references, so a
     * row field must hold the same View that was subscribed.
     */
    private final RxView.Consumer<View> onClick = view -> handleClick(view);

    /**
     * Static and takes the Activity, so it runs without a fragment instance. Code -3 shows the
     * suspension text and -4 the retention text. Any other value, including the default 0, opens
     * the purchase page with request code 1002 and logs a second event. Any Throwable from
     * logging, dialogs or navigation is caught and printed, so it never reaches the caller.
     */
    public static void handleVipClick(Activity activity, int typeIfSuspension) {
        try {
            LogUtil.e(TAG, "onClick, mVipContainer");
            FirebaseEventUtil.sendSimpleEvent(activity, "more_pro_click");
            if (typeIfSuspension == -3) { // subscription suspended
                VipSettings.showManageSubscriptionDialog(activity, R.string.google_suspension_period_content);
            } else if (typeIfSuspension == -4) { // subscription in retention period
                VipSettings.showManageSubscriptionDialog(activity, R.string.google_retention_period_content);
            } else {
                VipNavigator.startVipPage(activity, "MoreFragment", -1, "sleep_icon", 1002);
                FirebaseEventUtil.sendSimpleEvent(activity, "Records_btnPurchasePro");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the clicked view with each row field in turn. A view that matches no row does
     * nothing.
     */
    private void handleClick(View view) throws Exception {
        if (view == codeSettingContainer) {
            requireActivity().startActivity(new Intent(requireActivity(), GiftCodeActivity.class));
        } else if (view == alarmSettingContainer) {
            // Starts the alarm manager with request code 2, so a result can come back to the host
            // activity.
            ContextUtil.startActivityForResult(getActivity(), AlarmManageActivity.class, 2);
            FirebaseEventUtil.sendSimpleEvent(getContext(), "More_Alarm");
        } else if (view == feedbackContainer) {
            new RatingStartDialog(requireActivity()).show();
        } else if (view == remindContainer) {
            Intent intent = new Intent(getContext(), RemindSettingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A negative request code means Android delivers no result, so this acts like a plain
            // start.
            requireActivity().startActivityForResult(intent, -1);
            FirebaseEventUtil.sendSimpleEvent(getContext(), "More_SleepReminder");
        } else if (view == faqContainer) {
            ContextUtil.openUrl(getContext(), getResString(R.string.http_sleep_emobistudio_com_faq));
            FirebaseEventUtil.sendSimpleEvent(getContext(), "More_FAQ");
        } else if (view == aboutContainer) {
            ContextUtil.startActivityClass(getContext(), AboutActivity.class);
            FirebaseEventUtil.sendSimpleEvent(getContext(), "More_About");
        } else if (view == translateContainer) {
            ContextUtil.sendEmail(getContext(), getResString(R.string.more_feedback_email_address),
                    getResString(R.string.more_translate_email_title), getResString(R.string.more_translate_email_content));
            FirebaseEventUtil.sendSimpleEvent(getContext(), "More_Translate");
        } else if (view == vipContainer) {
            // The code defaults to 0 when nothing is stored, which leads to the purchase page.
            int typeIfSuspension = PreferenceUtil.getIntPref("key_int_vip_type", 0);
            handleVipClick(getActivity(), typeIfSuspension);
        } else if (view == shareContainer) {
            // The share body is the share text directly followed by the store URL, with no
            // separator added.
            AboutActivity.shareText(getContext(), getResString(R.string.more_share_title), getResString(R.string.more_share_content) + getResString(R.string.play_google_url));
            FirebaseEventUtil.sendSimpleEvent(getContext(), "share_more_click");
        } else if (view == backupSettingContainer) {
            // Non-VIP users get the same -3/-4 routing as handleVipClick, but without events. The
            // purchase page is launched from the fragment with source "RecordFragment". The return
            // keeps the backup toggle unchanged for them.
            if (!VipSettings.isVip()) {
                int typeIfSuspension = PreferenceUtil.getIntPref("key_int_vip_type", 0);
                if (typeIfSuspension == -3) { // subscription suspended
                    VipSettings.showManageSubscriptionDialog(getActivity(), R.string.google_suspension_period_content);
                } else if (typeIfSuspension == -4) { // subscription in retention period
                    VipSettings.showManageSubscriptionDialog(getActivity(), R.string.google_retention_period_content);
                } else {
                    VipNavigator.startVipPage(getFragment(), "RecordFragment", -1, "view_auto", 1002);
                }
                return;
            }

            // Flips the state, updates the icon's selected look and saves it. For example, false
            // becomes true, the icon is selected and "auto_backup" stores true.
            rsBackup = !rsBackup;
            backupImage.setSelected(rsBackup);
            PreferenceUtil.putBooleanPref("auto_backup", rsBackup);
        } else if (view == kfContainer) {
            ContextUtil.openUrl(getContext(), getResString(R.string.play_google_kf_url));
        } else if (view == contactContainer) {
            ContextUtil.sendEmail(getContext(), getResString(R.string.more_feedback_email_address),
                    getResString(R.string.more_feedback_email_title), FeedbackHelper.buildDeviceInfo(requireContext()));
            FirebaseEventUtil.sendSimpleEvent(getContext(), "More_Feedback_No");
        }
    }

    /**
     * Kept in a field so the same instance is passed to register and unregister. Only changes to
     * "key_int_is_vip" react, and the pro row is shown exactly when isVip is false.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener spListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ("key_int_is_vip".equals(key)) {
                DensityUtil.setVisible(vipContainer, !VipSettings.isVip());
            }
        }
    };

    @Override
    protected void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        codeSettingContainer = findViewById(R.id.code_setting_container);
        RxView.clicks(codeSettingContainer).subscribe(onClick);

        alarmSettingContainer = findViewById(R.id.alarm_setting_container);
        RxView.clicks(alarmSettingContainer).subscribe(onClick);

        feedbackContainer = findViewById(R.id.feedback_container);
        RxView.clicks(feedbackContainer).subscribe(onClick);

        remindContainer = findViewById(R.id.remind_container);
        RxView.clicks(remindContainer).subscribe(onClick);

        faqContainer = findViewById(R.id.faq_container);
        RxView.clicks(faqContainer).subscribe(onClick);

        aboutContainer = findViewById(R.id.about_container);
        RxView.clicks(aboutContainer).subscribe(onClick);

        translateContainer = findViewById(R.id.translate_container);
        RxView.clicks(translateContainer).subscribe(onClick);

        shareContainer = findViewById(R.id.share_container);
        RxView.clicks(shareContainer).subscribe(onClick);

        contactContainer = findViewById(R.id.contact_container);
        RxView.clicks(contactContainer).subscribe(onClick);

        vipContainer = findViewById(R.id.vip_container);
        backupSettingContainer = findViewById(R.id.backup_setting_container);
        // The backup and kf rows start hidden, but they still get click subscriptions below.
        backupSettingContainer.setVisibility(View.GONE);
        kfContainer = findViewById(R.id.kf_container);
        kfContainer.setVisibility(View.GONE);
        backupImage = findViewById(R.id.backup_image);

        RxView.clicks(vipContainer).subscribe(onClick);
        RxView.clicks(backupSettingContainer).subscribe(onClick);
        RxView.clicks(kfContainer).subscribe(onClick);
        // Loads the saved backup choice, default false, so the icon matches it before any click.
        rsBackup = PreferenceUtil.getBooleanPref("auto_backup", false);
        backupImage.setSelected(rsBackup);
        DensityUtil.setVisible(vipContainer, !VipSettings.isVip());

        // Paired with the unregister in onDestroyView, because the listener touches vipContainer
        // from this view.
        PreferenceUtil.registerSpListener(spListener);
    }

    @Override
    protected int getContentViewLayoutRes() {
        return R.layout.more_fragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removed when the view is destroyed, so preference changes no longer reach a view that is
        // gone.
        PreferenceUtil.unregisterSpListener(spListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both events fire on every resume, including returns from screens opened from this page.
        FirebaseEventUtil.sendSimpleEvent(getContext(), "More_Show");
        FirebaseEventUtil.sendSimpleEvent(getContext(), "more_proshow");
    }
}
