/*
 * Shows a fixed-width dialog built from the gift box layout, with a close control and a button
 * area that opens a URL from a string resource and then dismisses. The back press and outside
 * touches are disabled, so those two controls are the only ways the user can close it.
 */
package com.evdavan.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.evdavan.aio.R;

import util.navigation.ContextUtil;
import util.rxview.DensityUtil;

public class GiftBoxDialog extends Dialog {
    Context context;
    TextView titleText;
    TextView descText;
    ViewGroup btnContainer;

    TextView btnText;

    MediaView adMedia;
    NativeAdView adView;

    private View rootView;
    public GiftBoxDialog(@NonNull Context context) {
        super(context, R.style.join_dialog);
        this.context = context;
        // Inflated with no parent, so the layout parameters come from setContentView below: 320 dp
        // wide and -1, MATCH_PARENT, high.
        rootView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.gift_box_layout,
                null, false);
        setContentView(rootView, new ViewGroup.LayoutParams(DensityUtil.dpToPx(context, 320f), -1));
        rootView.findViewById(R.id.close).setOnClickListener(view -> onCloseClick(view));
        // rootView must already be inflated, because every lookup goes through it.
        bindViews();
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    private void onContactClick(View view) {

        ContextUtil.openUrl(getContext(), context.getResources().getString(R.string.play_google_kf_url));
        dismiss();
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    /**
     * Public, but the constructor already calls it; calling it again repeats the lookups and
     * replaces the button's click listener.
     */
    public void bindViews() {
        titleText = (TextView) rootView.findViewById(R.id.title_text);
        descText = (TextView) rootView.findViewById(R.id.desc_text);
        btnContainer = (ViewGroup) rootView.findViewById(R.id.btn_container);
        btnText = (TextView) rootView.findViewById(R.id.btn_text);
        adMedia = (MediaView) rootView.findViewById(R.id.ad_media);
        adView = (NativeAdView) rootView.findViewById(R.id.adView);

        btnContainer.setOnClickListener(view -> onContactClick(view));
    }
}
