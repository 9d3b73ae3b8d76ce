/*
 * Base activity for purchase screens, in which a subclass names the product through getProductSku.
 * Buying goes through launchBillingFlowOrLogin, which checks the network, cached product info and
 * a stored HMS id token, and starts sign-in through loginLauncher when the token is missing.
 * Restoring goes through restorePurchases, which shows a modal spinner that showRestoreResult
 * later replaces with a result dialog. The public methods returning Unit forward to private
 * handlers, and subclasses react through the empty hooks. A preference listener closes the screen
 * once the VIP flag reads as VIP, unless shouldFinishOnVip returns false.
 */
package com.evdavan.aio.vip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.Nullable;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.Purchase;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.support.account.result.AuthAccount;
import com.evdavan.aio.R;
import com.evdavan.aio.activity.MainActivity;
import com.evdavan.aio.vip.hms.EmptyVipStub;
import com.evdavan.aio.vip.hms.IdHelper;
import com.evdavan.aio.vip.hms.ProductType;
import com.evdavan.aio.vip.hms.ResultCallback;
import com.evdavan.aio.vip.hms.VipPriceHelper;
import com.evdavan.aio.vip.hms.VipSku;

import java.util.List;

import kotlin.Unit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import util.DialogUtil;
import util.FeedbackHelper;
import util.NetworkUtil;
import util.StatusBarHelper;
import util.android.support.CommonActivity;
import util.android.widget.ToastUtils;
import util.analytics.FirebaseEventUtil;
import util.navigation.ContextUtil;
import util.ui.PreferenceUtil;

public abstract class CommonVipActivity extends CommonActivity {

    public static final String TAG = "CommonVipActivity";

    /**
     * Read from the extra_activity_from extra and passed on to MainActivity by openMainActivity.
     */
    protected String fromActivity;
    /**
     * Passed along with the purchases reported or uploaded to RemoteConfigManager.
     */
    protected String soundName;

    /**
     * Rebuilt on each restore attempt that gets past the VIP and network checks; showRestoreResult
     * dismisses it when it exists.
     */
    private MaterialDialog restoreDialog;

    /**
     * Makes openMainActivity start MainActivity at most once per instance.
     */
    private boolean mainLaunched;

    /**
     * Set in onCreate by registerLoginLauncher and used by launchBillingFlowOrLogin to start
     * sign-in.
     */
    ActivityResultLauncher<Intent> loginLauncher;

    RemoteConfigManager.PurchaseListener purchaseListener = new RemoteConfigManager.PurchaseListener() {

        // An is_vip of 1 shows success, stores VIP and calls onPurchaseFinished. Any other value
        // only shows the failure dialog.
        private void restoreResult(int is_vip) {
            showRestoreResult(is_vip == 1);
            if (is_vip == 1) {
                VipSettings.setVip(1);
                onPurchaseFinished();
            }
        }

        // Runs in this order: the subclass hook, the VIP preference, RESULT_OK for the caller, an
        // analytics event named from getProductSku, the purchase report, and onPurchaseFinished
        // last.
        @Override
        public void onPurchased(List<Purchase> purchases) {
            onPurchaseSuccess();
            PreferenceUtil.putIntPref("key_int_is_vip", 1);
            setResult(Activity.RESULT_OK);
            FirebaseEventUtil.sendSimpleEvent(getContext(), FeedbackHelper.mapSkuToProduct(getProductSku().getProductId()));
            RemoteConfigManager.getInstance().reportRestoredPurchases(purchases, getSoundName());
            onPurchaseFinished();
        }

        // An empty list fails the restore at once; otherwise the server's is_vip reply decides the
        // result through restoreResult.
        @Override
        public void onPurchasesQueried(List<Purchase> purchases) {
            if (!purchases.isEmpty()) {
                RemoteConfigManager.getInstance().uploadPurchases(purchases, getSoundName(), is_vip -> restoreResult(is_vip));
            } else {
                showRestoreResult(false);
            }
        }
    };

    /**
     * Acts only on key_int_is_vip, and only when VipSettings now reports VIP. It is registered in
     * onPostCreate and removed in onDestroy.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = (sharedPreferences, key) -> {
        if ("key_int_is_vip".equals(key)) {
            if (VipSettings.isVip()) {
                if (!isFinishing() && shouldFinishOnVip()) {
                    finish();
                }
            }
        }
    };

    private int startBillingFlow(VipSku sku, ResultCallback run) {
        return startHmsBillingFlow(sku.getProductId(), sku.getType(), run);
    }

    /**
     * Always returns -1; the outcome of the flow goes to the MessageCallbackInvoker that wraps
     * run.
     */
    private int startHmsBillingFlow(String productId, int type, ResultCallback run) {
        VipPriceHelper.formatter.launchBillingFlow(getActivity(), productId, type, new MessageCallbackInvoker(this, run));
        return -1;
    }

    /**
     * Runs the checks in order, and only the first failing one acts. With no network it shows a
     * toast. With unknown product info it shows a toast and queries subscription product info
     * again without starting a flow. With a missing id token it shows a toast, starts sign-in and
     * reports false to run at once.
     */
    protected void launchBillingFlowOrLogin(VipSku sku, ResultCallback run) {
        ProductInfo productInfo = VipPriceHelper.formatter.getProductInfos().get(sku.getProductId());
        if (!NetworkUtil.isConnected(getContext())) {
            ToastUtils.showToast(getContext(), R.string.no_network, Toast.LENGTH_LONG);
        } else if (productInfo == null) {
            ToastUtils.showToast(getContext(), R.string.hms_toast_not_support, Toast.LENGTH_LONG);
            VipPriceHelper.formatter.queryProductInfos(getActivity(), ProductType.SUBS, null);
        } else if (TextUtils.isEmpty(VipSettings.getHmsIdToken())) {
            String log = "launchBillingFlowOrLogin, login, sku:" + sku;
            ToastUtils.showToast(getContext(), R.string.hms_toast_login_before_buy, Toast.LENGTH_LONG);
            IdHelper.Companion.signIn(getActivity(), loginLauncher);
            if (run != null) {
                run.onResult(false);
            }
        } else {
            String log = "launchBillingFlowOrLogin, launch, sku:" + sku;
            // run hears of a launched flow from handleBillingFlowResult, once the flow has started
            startBillingFlow(sku, run);
        }
    }

    /**
     * Subclasses return false to stay open after becoming VIP; both the preference listener and
     * the restore dialog consult it.
     */
    public boolean shouldFinishOnVip() {
        return true;
    }

    protected void onVipChanged() {
    }

    public void onPurchaseSuccess() {

    }

    public void onPurchaseFinished() {}

    /**
     * The callback used when a flow starts after sign-in. Returning null means no caller is told
     * the outcome.
     */
    protected ResultCallback createResultRunnable() {
        return null;
    }

    /**
     * soundName keeps its earlier value when the extra is missing or empty.
     */
    private void initIntent() {
        Intent intent = getIntent();
        if (null != intent) {
            fromActivity = intent.getStringExtra("extra_activity_from");
            String sound_name = intent.getStringExtra("extra_sound_name");
            if (!TextUtils.isEmpty(sound_name))
                soundName = sound_name;
        }
    }

    /**
     * Any non-null msg.obj counts as a restored purchase, and its contents are not inspected.
     */
    private void handleRestoreResult(Message msg) {
        if (msg.obj != null) {
            showRestoreResult(true);
        } else {
            showRestoreResult(false);
        }
    }

    /**
     * Posts the handling to the UI thread because it dismisses and shows dialogs.
     */
    public Unit onRestoreMessage(Message msg) {
        runOnUiThread(() -> handleRestoreResult(msg));
        return null;
    }

    /**
     * After sign-in it starts the flow for getProductSku() with createResultRunnable(), not with
     * the sku and callback first given to launchBillingFlowOrLogin. A null account only shows a
     * toast.
     */
    private Unit handleHmsAccount(AuthAccount account) {
        if (null != account) {
            ToastUtils.showToast(getContext(), R.string.hms_toast_buy, Toast.LENGTH_LONG);
            startBillingFlow(getProductSku(), createResultRunnable());
        } else {
            ToastUtils.showToast(getContext(), R.string.hms_toast_not_support, Toast.LENGTH_LONG);
        }
        return null;
    }

    /**
     * A null msg.obj shows the not-supported toast. A callback, if there is one, hears only of
     * success.
     */
    private Unit handleBillingFlowResult(ResultCallback run, Message msg) {
        String log = "launchBillingFlow, msg.obj:" + msg.obj;
        if (msg.obj == null) {
            ToastUtils.showToast(getContext(), R.string.hms_toast_not_support, Toast.LENGTH_LONG);
        } else if (run != null) {
            run.onResult(true);
        }
        return null;
    }

    public Unit onHmsAccount(AuthAccount account) {
        handleHmsAccount(account);
        return null;
    }

    public Unit onBillingFlowResult(ResultCallback run, Message msg) {
        handleBillingFlowResult(run, msg);
        return null;
    }

    /**
     * Returns the application context for toasts, resources and analytics; code that needs an
     * Activity, such as dialogs and billing, uses getActivity().
     */
    @Override
    public Context getContext() {
        return this.getApplicationContext();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    protected String getSoundName() {
        return this.soundName;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected boolean enableImmersiveMode() {
        return false;
    }

    protected abstract VipSku getProductSku();


    /**
     * A user who is already VIP gets the success dialog without any request, and a user without
     * network gets only a toast. The spinner is not cancelable, so it stays until
     * showRestoreResult dismisses it.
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

            VipPriceHelper.formatter.restorePurchases(getActivity(), new MessageHandlerInvoker(this));
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Does nothing once the activity is finishing. After a success, the negative-button callback
     * finishes the screen if shouldFinishOnVip allows it.
     */
    private void showRestoreResult(boolean success) {
        if (isFinishing()) {
            return;
        }
        try {
            if (null != restoreDialog) {
                restoreDialog.dismiss();
            }
            DialogUtil.showDialog(getActivity(), success ? R.string.vip_activity_purchase_restored : R.string.vip_activity_restore_failed,
                    success ? R.string.vip_activity_enjoy_your_subscription : R.string.vip_activity_unfortunately_there,
                    -1, R.string.sleeping_dlg_max_positive, new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            if (success) {
                                if (!isFinishing() && shouldFinishOnVip()) {
                                    finish();
                                }
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from onCreate, before the activity is started, which is the point by which result
     * launchers must be registered.
     */
    public void registerLoginLauncher() {
        loginLauncher = IdHelper.Companion.registerForActivityResult(getActivity(),
                new AuthAccountHandler(this));
    }

    /**
     * Registers with EventBus here and unregisters in onDestroy; the preference listener is
     * registered later, in onPostCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        StatusBarHelper.makeStatusBarTransparent(this);
        registerLoginLauncher();
        initIntent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PreferenceUtil.unregisterSpListener(prefsListener);
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus delivers EmptyVipStub on the main thread, so onVipChanged can update views
     * directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EmptyVipStub emptyEvent) {
        onVipChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        PreferenceUtil.registerSpListener(prefsListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Passes fromActivity on only when it is non-empty; otherwise the bundle is null.
     */
    public void openMainActivity() {
        if (mainLaunched)
            return;
        mainLaunched = true;

        Bundle bundle = null;
        if (!TextUtils.isEmpty(fromActivity)) {
            bundle = new Bundle();
            bundle.putString("extra_activity_from", fromActivity);
        }
        ContextUtil.startActivityWithBundle(getContext(), MainActivity.class, bundle);
    }

    /**
     * Starts a purchase with no result callback.
     */
    protected void launchDefaultBillingFlow(VipSku sku) {
        launchBillingFlowOrLogin(sku, null);
    }
}
