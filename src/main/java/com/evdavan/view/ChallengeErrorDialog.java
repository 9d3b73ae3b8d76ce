/*
 * Shows a fixed-width modal dialog after a failed challenge and reports a tap on its start area
 * back to the caller through ChallengeErrorListener, passing along the same state value the dialog
 * was built with.
 */
package com.evdavan.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evdavan.aio.R;

import util.rxview.DensityUtil;

public class ChallengeErrorDialog extends Dialog {
    private View contentView;
    private ChallengeErrorListener listener;

    public ChallengeErrorDialog(@NonNull Context context, int state) {
        super(context, R.style.join_dialog);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.challenge_error_dialog_layout, null, false);
        // The width is 320 dp converted to pixels, so the dialog keeps the same physical size on
        // screens of any density.
        setContentView(contentView, new ViewGroup.LayoutParams(DensityUtil.dpToPx(context, 320), ViewGroup.LayoutParams.MATCH_PARENT));

        // Only state -5 swaps in different button and message text; every other state keeps the
        // texts defined in the layout.
        if (state == -5) {
            ((TextView) contentView.findViewById(R.id.btn)).setText(R.string.record_fragment_delete_dlg_yes);
            ((TextView) contentView.findViewById(R.id.content)).setText(R.string.challenge_fail_time_title);
        }
        contentView.findViewById(R.id.start_container).setOnClickListener(view -> onStartClicked(state, view));
        setCanceledOnTouchOutside(false);
    }

    /**
     * The dialog closes after every tap, whether or not a listener was set.
     */
    private void onStartClicked(int state, View view) {
        if (this.listener != null) {
            listener.onRetry(state);
        }
        dismiss();
    }

    public ChallengeErrorDialog setListener(ChallengeErrorListener listener) {
        this.listener = listener;
        return this;
    }

    public interface ChallengeErrorListener {
        void onRetry(int state);
    }
}
