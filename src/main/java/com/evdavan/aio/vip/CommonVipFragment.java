/*
 * Fragment base for purchase screens that follows the activity version but has fewer hooks, and a
 * subclass names the SKU through getSkuId. restorePurchases shows a modal spinner and asks
 * RemoteConfigManager for subscription purchases. purchaseListener turns purchases or restore
 * replies into the VIP flag and a result dialog. After a purchase the host activity is either
 * finished or replaced by MainActivity, depending on shouldFinishOnPurchase.
 */
package com.evdavan.aio.vip;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.Purchase;
import com.evdavan.aio.R;
import com.evdavan.aio.activity.MainActivity;
import com.evdavan.aio.fragment.CommonFragment;

import java.util.List;

import util.DialogUtil;
import util.FeedbackHelper;
import util.NetworkUtil;
import util.analytics.FirebaseEventUtil;
import util.navigation.ContextUtil;
import util.ui.PreferenceUtil;

public abstract class CommonVipFragment extends CommonFragment {

    public static final String TAG = "CommonVipFragment";

    protected String fromActivity;
    /**
     * In this class, used only to name the analytics event after a purchase; it starts empty.
     */
    public String productId = "";

    private MaterialDialog restoreDialog;

    RemoteConfigManager.PurchaseListener purchaseListener = new RemoteConfigManager.PurchaseListener() {

        // Unlike the activity version, no hook runs after a successful restore and the screen
        // stays open.
        private void restoreResult(int is_vip) {
            showRestoreResult(is_vip == 1);
            if (is_vip == 1) {
                VipSettings.setVip(1);
            }
        }

        // Sets the VIP preference, returns RESULT_OK to the host's caller, and logs and reports
        // the purchase with getSkuId. It then either finishes the host or opens MainActivity, and
        // that path also finishes the host.
        @Override
        public void onPurchased(List<Purchase> purchases) {
            PreferenceUtil.putIntPref("key_int_is_vip", 1);
            requireActivity().setResult(Activity.RESULT_OK);
            FirebaseEventUtil.sendSimpleEvent(getContext(), FeedbackHelper.mapSkuToProduct(productId));
            RemoteConfigManager.getInstance().reportRestoredPurchases(purchases, getSkuId());

            if (shouldFinishOnPurchase()) {
                requireActivity().finish();
            } else {
                openMainActivity();
            }
        }

        @Override
        public void onPurchasesQueried(List<Purchase> purchases) {
            if (!purchases.isEmpty()) {
                RemoteConfigManager.getInstance().uploadPurchases(purchases, getSkuId(), is_vip -> restoreResult(is_vip));
            } else {
                showRestoreResult(false);
            }
        }
    };

    /**
     * Subclasses return false to go to MainActivity after a purchase instead of only closing the
     * host.
     */
    public boolean shouldFinishOnPurchase() {
        return true;
    }

    protected abstract String getSkuId();

    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = (sharedPreferences, key) -> {
        if ("key_int_is_vip".equals(key)) {
            VipSettings.isVip();
        }
    };

    /**
     * Dismisses the spinner if there is one, then shows a dialog whose negative callback does
     * nothing, so the fragment stays in place.
     */
    private void showRestoreResult(boolean success) {

        try {
            if (null != restoreDialog) {
                restoreDialog.dismiss();
            }
            DialogUtil.showDialog(getActivity(), success ? R.string.vip_activity_purchase_restored : R.string.vip_activity_restore_failed,
                    success ? R.string.vip_activity_enjoy_your_subscription : R.string.vip_activity_unfortunately_there,
                    -1, R.string.sleeping_dlg_max_positive, new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onNegative(MaterialDialog dialog) {
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initPurchase() {
    }

    /**
     * Passes fromActivity on only when it is non-empty. This version has no repeat guard and
     * always finishes the host activity.
     */
    private void openMainActivity() {
        Bundle bundle = null;
        if (!TextUtils.isEmpty(fromActivity)) {
            bundle = new Bundle();
            bundle.putString("extra_activity_from", fromActivity);
        }
        ContextUtil.startActivityWithBundle(getContext(), MainActivity.class, bundle);
        requireActivity().finish();
    }

    /**
     * A user who is already VIP gets the success dialog with no query, and a user without network
     * gets only a toast. The spinner cannot be cancelled, so it stays until showRestoreResult
     * dismisses it.
     */
    protected void restorePurchases() {
        try {
            FirebaseEventUtil.sendSimpleEvent(getContext(), "Purchase_restore");
            if (VipSettings.isVip()) {
                showRestoreResult(true);
                return;
            }
            if (!NetworkUtil.isConnected(getContext())) {
                String noNetwork = getContext().getResources().getString(R.string.no_network);
                Toast.makeText(getContext(), noNetwork, Toast.LENGTH_SHORT).show();
                return;
            }

            // Show the restore spinner
            restoreDialog = new MaterialDialog.Builder(getActivity())
                    .content(R.string.vip_activity_please_waiting)
                    .contentColor(getContext().getResources().getColor(R.color.white_transparent_50))
                    .progress(true, -1)
                    .widgetColorRes(R.color.vip_activity_restore_progress)
                    .backgroundColor(getContext().getResources().getColor(R.color.base_dlg_bg))
                    .cancelable(false)
                    .build();

            restoreDialog.show();

            RemoteConfigManager.getInstance().querySubsPurchases();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * The preference listener lives from onCreate to onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPurchase();
        PreferenceUtil.registerSpListener(prefsListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PreferenceUtil.unregisterSpListener(prefsListener);
    }
}
