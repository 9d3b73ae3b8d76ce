/*
 * Lets the user type a ten-character uppercase code, sends it to the view model when redeem is
 * pressed, and turns the status it returns into a listener call or a toast. The constructor stores
 * the view model and lifecycle owner, then calls setupView. setupView inflates the layout,
 * attaches one shared click handler to close and redeem, filters the input, and sizes the window.
 * setCodeAndListener must come after construction because codeInput is assigned in setupView.
 */
package com.evdavan.view;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.evdavan.aio.R;
import com.evdavan.aio.viewmodel.RedeemCodeViewModel;

import util.IntervalChecker;
import util.PreferenceKeys;
import util.android.widget.ToastUtils;
import android.widget.Toast;
import util.rxview.DensityUtil;

public class RedeemCodeDialog extends Dialog {

	private EditText codeInput;
	private View contentView;
	private TextView redeemButton;
	private RedeemCodeViewModel viewModel;
	private LifecycleOwner owner;

	/**
	 * Close and redeem share this one handler, and onClick tells them apart by view id.
	 */
	private final View.OnClickListener clickListener = view -> onClick(view);

	public RedeemCodeDialog(@NonNull Context context, RedeemCodeViewModel model, LifecycleOwner owner) {
		super(context, R.style.join_dialog);
		this.viewModel = model;
		this.owner = owner;
		setupView(context);
	}

	/**
	 * result is a boxed Integer, so a null result throws when the first comparison unboxes it.
	 */
	private void onRedeemResult(String code, Integer result) {
		// On 200 the listener gets both the code and the dialog, and this method does not dismiss
		// the dialog itself. Each other listed status shows its own toast, and any unlisted status
		// shows the sync_no_server message.
		if (200 == result) {
			if (listener != null) {
				listener.onRedeemed(code, this);
			}
		} else if (404 == result) {
			ToastUtils.showToast(getContext(), getContext().getString(R.string.redeem_invalid), Toast.LENGTH_SHORT);
		} else if (403 == result) {
			ToastUtils.showToast(getContext(), getContext().getString(R.string.redeem_used), Toast.LENGTH_SHORT);
		} else if (402 == result) {
			ToastUtils.showToast(getContext(), getContext().getString(R.string.redeem_expired), Toast.LENGTH_SHORT);
		} else if (400 == result) {
			ToastUtils.showToast(getContext(), getContext().getString(R.string.redeem_error), Toast.LENGTH_SHORT);
		} else {
			ToastUtils.showToast(getContext(), getContext().getString(R.string.sync_no_server), Toast.LENGTH_SHORT);
		}
	}

	private void onClick(View view) {
		if (view.getId() == R.id.close) {
			// Closing stores the current time in milliseconds under notNowSomeDaysKey before the
			// dialog is dismissed.
			IntervalChecker.putLong(getContext(), PreferenceKeys.notNowSomeDaysKey, System.currentTimeMillis());
			dismiss();
		} else {
			final String code = codeInput.getText().toString().trim();

			// The code is captured at tap time, so the callback reports the code that was
			// submitted. Each tap adds a new observer bound to the owner.
			viewModel.redeemCode(code).observe(owner, result -> onRedeemResult(code, result));
		}
	}

	public void setupView(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.redeem_code_dialog, null, false);
		setContentView(contentView);
		contentView.findViewById(R.id.close).setOnClickListener(clickListener);
		redeemButton = contentView.findViewById(R.id.redeem);
		redeemButton.setOnClickListener(clickListener);
		codeInput = contentView.findViewById(R.id.code);
		// AllCaps turns typed letters into uppercase, and LengthFilter stops input at 10
		// characters.
		InputFilter[] filters = new InputFilter[]{
				new InputFilter.AllCaps(),
				new InputFilter.LengthFilter(10)
		};
		codeInput.setFilters(filters);
		codeInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// Redeem is enabled only when the trimmed text is exactly 10 characters. For
				// example, "ABC12 " trims to length 5, so the button stays disabled. Until the
				// first text change, the layout sets the button's state.
				if (TextUtils.isEmpty(codeInput.getText().toString().trim()) || codeInput.getText().toString().trim().length() < 10) {
					redeemButton.setEnabled(false);
				} else {
					redeemButton.setEnabled(true);
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});

		Window window = getWindow();
		window.setWindowAnimations(R.style.Anim_fade);

		WindowManager.LayoutParams lp = window.getAttributes();

		// The window is 320 dp wide, converted to pixels, and its height wraps the content.
		lp.width = DensityUtil.dpToPx(context, 320.0F);
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);
		setCanceledOnTouchOutside(false);
	}

	private RedeemListener listener;

	public RedeemCodeDialog setCodeAndListener(String code, RedeemListener listener) {
		// setText goes through the input filters and the text watcher, so a prefilled code is
		// uppercased, cut to 10 characters, and updates the redeem button's enabled state.
		codeInput.setText(code);
		this.listener = listener;
		return this;
	}

	public interface RedeemListener {

		void onRedeemed(String code, RedeemCodeDialog dialog);

	}
}
