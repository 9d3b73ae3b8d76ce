/*
 * Builds a confirmation dialog 320 dp wide with one start area, which calls an optional listener
 * and then closes the dialog. A type of 2 replaces the layout's message and button text. Any other
 * type keeps the text from the layout.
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

public class ChallengeSuccessDialog extends Dialog {

	private View contentView;

	public ChallengeSuccessDialog(@NonNull Context context, int type) {
		super(context, R.style.join_dialog);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.challenge_success_dialog_layout, null, false);
		// The 320 dp width is converted to pixels for the current screen density, and the height
		// fills the parent.
		setContentView(contentView, new ViewGroup.LayoutParams(DensityUtil.dpToPx(context, 320.0F), ViewGroup.LayoutParams.MATCH_PARENT));

		if (type == 2) {
			((TextView) contentView.findViewById(R.id.content)).setText(R.string.challenge2_dialog_title_3);
			((TextView) contentView.findViewById(R.id.btn)).setText(R.string.record_fragment_delete_dlg_yes);
		}

		contentView.findViewById(R.id.start_container).setOnClickListener(view -> onStartClick(view));
		// Touching outside does not close the dialog, but back can still cancel it because
		// setCancelable is left at its default.
		setCanceledOnTouchOutside(false);
	}

	private void onStartClick(View view) {
		if (listener != null) {
			listener.onConfirm();
		}
		// The dialog closes whether or not a listener was set.
		dismiss();
	}

	private ConfirmListener listener;

	/**
	 * Returns this so calls can be chained. The listener is read only at click time, so it can be
	 * set any time before the tap.
	 */
	public ChallengeSuccessDialog setListener(ConfirmListener listener) {
		this.listener = listener;
		return this;
	}

	public interface ConfirmListener {

		void onConfirm();
	}
}
