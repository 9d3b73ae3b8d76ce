/*
 * Builds a bottom-anchored, full-width dialog from out_app_layout and wires two ways out. Tapping
 * the out_text view runs the optional cancel callback and then dismisses. Tapping the
 * btn_container view opens the URL held in the play_google_kf_url string through ContextUtil and
 * then dismisses. Touches outside the dialog do not close it.
 */
package com.evdavan.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.evdavan.aio.R;

import util.navigation.ContextUtil;

public class OutAppDialog extends Dialog {

    private View contentView;
    /**
     * Optional; when it is null, the out_text tap only dismisses.
     */
    private CancelCallback cancelCallback;

    TextView titleText;
    TextView descText;
    ImageView contentImage;
    ViewGroup buttonContainer;
    TextView buttonText;
    MediaView adMediaView;
    NativeAdView nativeAdView;

    public interface CancelCallback {
        void cancel();
    }

    public OutAppDialog(@NonNull Context context) {
        super(context, R.style.join_dialog);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the root's own layout_ attributes are dropped; the window
        // attributes set below decide the dialog's width and height instead.
        contentView = layoutInflater.inflate(R.layout.out_app_layout, null, false);

        setContentView(contentView);
        contentView.findViewById(R.id.out_text).setOnClickListener(this::onCancelClicked);

        titleText = (TextView) contentView.findViewById(R.id.title_text);
        descText = (TextView) contentView.findViewById(R.id.desc_text);
        contentImage = (ImageView) contentView.findViewById(R.id.content_image);
        buttonContainer = (ViewGroup) contentView.findViewById(R.id.btn_container);
        buttonText = (TextView) contentView.findViewById(R.id.btn_text);
        adMediaView = (MediaView) contentView.findViewById(R.id.ad_media);
        nativeAdView = (NativeAdView) contentView.findViewById(R.id.adView);

        // Gravity BOTTOM with MATCH_PARENT width and WRAP_CONTENT height makes the dialog a strip
        // along the bottom edge, sized to its content.
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.Anim_fade);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        // The constructor's context is used only to read the URL string; the URL itself is opened
        // with the dialog's own context.
        buttonContainer.setOnClickListener(v -> onSupportClicked(context, v));

        setCanceledOnTouchOutside(false);
    }

    /**
     * The callback runs before dismiss(), so it sees the dialog while it is still showing.
     */
    private void onCancelClicked(View view) {
        if(null != cancelCallback) {
            cancelCallback.cancel();
        }
        dismiss();
    }

    private void onSupportClicked(Context context, View view) {
        ContextUtil.openUrl(getContext(), context.getResources().getString(R.string.play_google_kf_url));
        dismiss();
    }

    /**
     * Returns this so the call can be chained, for example new
     * OutAppDialog(ctx).setCancelCallback(cb).show().
     */
    public OutAppDialog setCancelCallback(CancelCallback cancelCallback) {
        this.cancelCallback = cancelCallback;
        return this;
    }
}
