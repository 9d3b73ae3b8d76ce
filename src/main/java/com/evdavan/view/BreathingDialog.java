/*
 * Shows a breathing prompt dialog, 320 dp wide, whose two buttons report to an optional Callback
 * (start_sleep to onStart, again to cancel) and then close it.
 */
package com.evdavan.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.evdavan.aio.R;

import util.rxview.DensityUtil;

public class BreathingDialog extends Dialog {

    private View dialogView;
    private Callback listener;

    public interface Callback {
        void onStart();
        void cancel();
    }

    public BreathingDialog(@NonNull Context context) {
        super(context, R.style.join_dialog);
        dialogView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.breathe_dialog_layout, null, false);
        setContentView(dialogView, new ViewGroup.LayoutParams(DensityUtil.dpToPx(context, 320), ViewGroup.LayoutParams.MATCH_PARENT));

        dialogView.findViewById(R.id.start_sleep).setOnClickListener(v -> {
            onStartClicked(v);
        });
        dialogView.findViewById(R.id.again).setOnClickListener(v -> {
            onAgainClicked(v);
        });

        // Neither outside touches nor the back key close it, so the user can leave only through
        // one of the two buttons.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    private void onStartClicked(View v) {
        if (listener != null) {
            listener.onStart();
        }
        dismiss();
    }

    private void onAgainClicked(View v) {
        if (listener != null) {
            listener.cancel();
        }
        dismiss();
    }

    /**
     * Returns this so the listener can be set in the same chain as show(). With a null listener,
     * both buttons only dismiss.
     */
    public BreathingDialog setListener(Callback listener) {
        this.listener = listener;
        return this;
    }
}
