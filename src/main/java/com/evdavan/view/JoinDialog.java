/*
 * Builds a dialog 320 dp wide from a layout the caller supplies. The start area and the detail
 * area each notify an optional listener and then close the dialog, and setCount formats a number
 * into the content text.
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

public class JoinDialog extends Dialog {

	private View contentView;
	private TextView countText;

	/**
	 * The layout must contain start_container and view_detail, since their click listeners are set
	 * without a null check. The content view is optional because setCount checks for it.
	 */
	public JoinDialog(@NonNull Context context, int layout) {
		super(context, R.style.join_dialog);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(layout, null, false);
		setContentView(contentView, new ViewGroup.LayoutParams(DensityUtil.dpToPx(context, 320.0F), ViewGroup.LayoutParams.MATCH_PARENT));
		countText = contentView.findViewById(R.id.content);

		contentView.findViewById(R.id.start_container).setOnClickListener(view -> onStartClick(view));
		contentView.findViewById(R.id.view_detail).setOnClickListener(view -> onDetailClick(view));
		setCanceledOnTouchOutside(false);
		// Both outside touch and back are disabled, so only the two areas can close the dialog.
		setCancelable(false);
	}

	private void onStartClick(View view) {
		if (listener != null) {
			listener.onConfirm();
		}
		dismiss();
	}

	private void onDetailClick(View view) {
		if (listener != null) {
			// A tap on the detail area is reported through cancel(), not onConfirm().
			listener.cancel();
		}
		dismiss();
	}

	private DialogListener listener;

	public JoinDialog setListener(DialogListener listener) {
		this.listener = listener;
		return this;
	}

	public JoinDialog setCount(int count) {
		if (countText != null) {
			// The count is put into the join_dialog_title_2 format string. If the layout has no
			// content view, nothing happens.
			countText.setText(String.format(getContext().getString(R.string.join_dialog_title_2), count));
		}
		return this;
	}

	public interface DialogListener {

		void onConfirm();

		void cancel();
	}
}
