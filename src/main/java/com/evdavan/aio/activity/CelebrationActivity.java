/*
 * Shows a one-off subscription offer with a struck-through reference price, the offer price, a
 * saving percentage and a pulsing buy button that starts billing for the SKU_14_99 product.
 * onCreate optionally records a preference flag named by the launching intent, fills the views and
 * starts the pulse; onVipChanged fills the views again. The pulse is cancelled on pause and
 * destroy and rebuilt on resume, and back presses are swallowed so only the close button leaves
 * the screen.
 */
package com.evdavan.aio.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import com.evdavan.aio.R;
import com.evdavan.aio.vip.CommonVipActivity;
import com.evdavan.aio.vip.RemoteConfigManager;
import com.evdavan.aio.vip.hms.VipPriceHelper;
import com.evdavan.aio.vip.hms.VipSku;

import util.android.widget.RoundRectLayout;
import util.analytics.FirebaseEventUtil;
import util.ui.PreferenceUtil;

public class CelebrationActivity extends CommonVipActivity {
	private RoundRectLayout buyLayout;
	AnimatorSet animatorSet;
	 /**
	  * One product serves both the buy click and getProductSku, so changing it changes both.
	  */
	 VipSku sku = VipSku.SKU_14_99;
	 
	@Override
	protected int getContentViewLayoutRes() {
		return R.layout.activity_celebration;
	}

	/**
	 * Empty body, so the system back action does nothing on this screen.
	 */
	@Override
	public void onBackPressed() {

	}

	private void setupViews() {
		String year = getString(R.string.vip_sku_year);
		buyLayout = findViewById(R.id.buy);
		TextView ratio = findViewById(R.id.ratio);
		TextView oldPriceView = findViewById(R.id.old_price);
		String price2 = VipPriceHelper.formatter.formatPrice(VipSku.SKU_29_99.getProductId(), year, "$29.99");
		oldPriceView.setText(price2);
		// OR-ing keeps the view's existing paint flags and only adds strike-through.
		oldPriceView.setPaintFlags(oldPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

		String price1 = VipPriceHelper.formatter.formatPrice(VipSku.SKU_14_99.getProductId(), "", "$14.99");
		((TextView) findViewById(R.id.price)).setText(price1);

		String ratioText = RemoteConfigManager.getInstance().getSavingPercent("yearly_v153_worldsleep_20210309_16.99", "year_29.99_country_0401", "50%");
		ratio.setText(ratioText);

		buyLayout.setOnClickListener(this::onBuyClick);

		TextView subsText = findViewById(R.id.subs_text);
		VipPriceHelper.formatter.setSubscriptionText(getContext(), subsText);
	}

	private void onBuyClick(View view) {
		FirebaseEventUtil.sendSimpleEvent(getContext(), "sleepday_buy_click");
		launchDefaultBillingFlow(sku);
	}

	private void onCloseClick(View view) {
		finish();
	}

	/**
	 * Cancels any running set before building a new one, so calling this from both onCreate and
	 * onResume never leaves two pulses running on the button.
	 */
	private void startPulseAnimation() {
		if (animatorSet != null) {
			animatorSet.cancel();
		}
		// Each 2000 ms cycle shrinks the button to 90% on both axes and back, repeating without
		// end until cancelled.
		ObjectAnimator animatorX = ObjectAnimator.ofFloat(buyLayout, "ScaleX", 1.0f, 0.9f, 1.0f);
		animatorX.setRepeatCount(ObjectAnimator.INFINITE);
		ObjectAnimator animatorY = ObjectAnimator.ofFloat(buyLayout, "ScaleY", 1.0f, 0.9f, 1.0f);
		animatorY.setRepeatCount(ObjectAnimator.INFINITE);
		animatorSet = new AnimatorSet();
		animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
		animatorSet.playTogether(animatorX, animatorY);
		animatorSet.setDuration(2000);
		animatorSet.start();
	}

	@Override
	protected void onVipChanged() {
		setupViews();
	}

	@Override
	public void onPurchaseFinished() {
		FirebaseEventUtil.sendSimpleEvent(getContext(), "sleepday_pro_suc");
	}

	@Override
	protected VipSku getProductSku() {

		return sku;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.close).setOnClickListener(this::onCloseClick);
		String key = getIntent().getStringExtra("key");
		// A non-empty key extra is stored as true; a missing or empty one writes nothing.
		if (!TextUtils.isEmpty(key)) {
			PreferenceUtil.putBooleanPref(key, Boolean.TRUE);
		}
		setupViews();
		startPulseAnimation();
		FirebaseEventUtil.sendSimpleEvent(getContext(), "sleepday_dialog_show");
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (animatorSet != null) {
			animatorSet.cancel();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (animatorSet != null) {
			animatorSet.cancel();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		startPulseAnimation();
	}

	@Override
	protected String getSoundName() {
		return "suc_sleepday_dialog";
	}
}
