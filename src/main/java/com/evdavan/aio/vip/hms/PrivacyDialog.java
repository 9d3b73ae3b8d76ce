/*
 * Shows a blocking consent dialog over an activity, with text from string resources formatted with
 * spans by SpanUtil. Only its two tappable areas close it. Tapping btn_container finishes the host
 * activity and closes the dialog. Tapping neg_container records that the dialog was shown, then
 * starts the app's post-consent setup, ads and a subscription product query. Both handlers use the
 * activity passed to the constructor.
 */
package com.evdavan.aio.vip.hms;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.evdavan.aio.App;
import com.evdavan.aio.R;
import com.evdavan.control.admob.AdMobUtils;

import util.SpanUtil;
import util.ui.PreferenceUtil;

public class PrivacyDialog extends Dialog
{

	private static final String TAG = "PrivacyDialog";
	TextView titleText;
	TextView descText;
	ImageView contentImage;
	ViewGroup btnContainer;
	TextView btnText;
	MediaView adMedia;
	NativeAdView adView;
	private View contentView;
	private CancelListener listener;

	public PrivacyDialog(@NonNull Activity activity)
	{
		super(activity, R.style.privacy_dialog);
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.privacy_dialog, null, false);
		setContentView(contentView);
		// Setting both cancelable and cancel-on-touch-outside to false means back presses and
		// outside taps leave the dialog open, so only the two click handlers can close it.
		setCancelable(false);
		titleText = contentView.findViewById(R.id.title_text);
		descText = contentView.findViewById(R.id.desc_text);
		descText.setText(buildPrivacyContent());
		// LinkMovementMethod lets clickable spans in the formatted text react to taps; without it
		// they would show but do nothing.
		descText.setMovementMethod(LinkMovementMethod.getInstance());
		contentImage = contentView.findViewById(R.id.content_image);
		btnContainer = contentView.findViewById(R.id.btn_container);
		btnText = contentView.findViewById(R.id.btn_text);
		adMedia = contentView.findViewById(R.id.ad_media);
		adView = contentView.findViewById(R.id.adView);
		getWindow().setWindowAnimations(R.style.Anim_fade);
		btnContainer.setOnClickListener(v -> onExitClick(activity, v));
		View negContainer = findViewById(R.id.neg_container);
		negContainer.setOnClickListener(v -> onAgreeClick(activity, v));
		setCanceledOnTouchOutside(false);
	}

	private SpannableStringBuilder buildPrivacyContent() {
		String text = getContext().getString(R.string.privacy_dialog_content);
		String substr1 = getContext().getString(R.string.privacy_dialog_content_substr1);
		String substr2 = getContext().getString(R.string.privacy_dialog_content_substr2);
		String substr3 = getContext().getString(R.string.privacy_dialog_content_substr3);
		return SpanUtil.format(getContext(), text, substr1, substr2, substr3);
	}

	private void onExitClick(Activity activity, View v)
	{
		activity.finish();
		dismiss();
	}

	private void onAgreeClick(Activity activity, View v)
	{
		// The flag is saved before the dialog is dismissed, and the setup calls then run in this
		// order; the product query passes null as its last argument.
		PreferenceUtil.setPrivacyDialogShown(true);
		dismiss();
		App.initAfterConsent(activity.getApplicationContext());
		App.startAfterConsent(activity.getApplicationContext());
		AdMobUtils.INSTANCE.init(activity);
		VipPriceHelper.formatter.queryProductInfos(activity, ProductType.SUBS, null);
	}

	public PrivacyDialog setCancelListener(CancelListener listener)
	{
		this.listener = listener;
		return this;
	}

	public interface CancelListener
	{
		void cancel();
	}

}
