/*
 * Lets the user pick a breathing session length and a breathing pattern from two horizontal lists,
 * then starts BreatheActivity with both choices. onCreate restores duration and mode from
 * preferences, builds both lists with the saved item preselected, and routes item clicks to
 * onDurationClick and onModeClick. Each click updates the matching field, moves the list
 * selection, sends an analytics event and writes the new value back to preferences, so the next
 * visit opens on the same choices. onStartClick reads the two fields at the moment of the tap, so
 * whatever was last clicked or restored is what gets launched.
 */
package com.evdavan.aio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.evdavan.aio.R;
import com.evdavan.aio.adapter.BreatheSettingAdapter;

import java.util.ArrayList;
import java.util.List;

import util.StatusBarUtil;
import util.AppStartup;
import util.StatusBarHelper;
import util.analytics.FirebaseEventUtil;
import util.ui.PreferenceUtil;

public class BreatheSettingActivity extends util.android.support.CommonActivity {

	/**
	 * Session length as a 1-based item number, default 3; onCreate overwrites it with the stored
	 * value before any list is built.
	 */
	private int duration = 3;
	/**
	 * Pattern index in the order of the mode list: 0, 1 or 2, with 2 as the default here and in
	 * the preference read.
	 */
	private int mode = 2;
	RecyclerView recyclerView;
	RecyclerView modeRecyclerView;
	public LottieAnimationView lottieView;


	@Override
	protected int getContentViewLayoutRes() {
		return R.layout.activity_breathe_setting;
	}

	@Override
	protected String getTag() {
		return "BreatheSettingActivity";
	}

	@Override
	protected boolean enableImmersiveMode() {
		return false;
	}

	/**
	 * Turns the zero-based list position into a 1-based duration, e.g. tapping the fourth item
	 * (position 3) stores 4 and sends the event name ending in 4m.
	 */
	private void onDurationClick(BreatheSettingAdapter adapter, BaseQuickAdapter adp, View view, int position) {
		duration = position + 1;
		FirebaseEventUtil.sendSimpleEvent(getContext(), "breath_settings_" + duration + "m");
		adapter.setSelectedIndex(position);
		recyclerView.scrollToPosition(position);


		PreferenceUtil.putIntPref("Breathe_Duration", duration);

	}
	/**
	 * The mode list built in onCreate has exactly three items, so position is 0, 1 or 2 and mode
	 * ends up equal to it.
	 */
	private void onModeClick(BreatheSettingAdapter adapter, BaseQuickAdapter adp, View view, int position) {
		switch (position) {
			case 0:
				mode = 0;
				FirebaseEventUtil.sendSimpleEvent(getContext(), "breath_settings_deep");
				break;
			case 1:
				mode = 1;
				FirebaseEventUtil.sendSimpleEvent(getContext(), "breath_settings_box");
				break;
			case 2:
				mode = 2;
				FirebaseEventUtil.sendSimpleEvent(getContext(), "breath_settings_calming");
				break;
		}
		adapter.setSelectedIndex(position);
		modeRecyclerView.scrollToPosition(mode);
		PreferenceUtil.putIntPref("Breathe_mode", mode);
	}
	private void onBackClick(View view) {
		finish();
	}

	private void onStartClick(View view) {
		Intent intent = new Intent(BreatheSettingActivity.this, BreatheActivity.class);
		intent.putExtra("duration", duration);
		intent.putExtra("mode", mode);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitle(R.string.breathe_title);
		super.onCreate(savedInstanceState);
		StatusBarHelper.makeStatusBarTransparent(this);
		AppStartup.getInstance().clearActivities();
		AppStartup.getInstance().addActivity(this);
		int statusBarHeight = StatusBarUtil.getStatusBarHeight(getContext());
		View contentView = findViewById(R.id.root);
		// Top padding grows by the status bar height while keeping the layout's own padding, since
		// the status bar was made transparent just above.
		contentView.setPadding(
				contentView.getPaddingLeft(),
				statusBarHeight + contentView.getPaddingTop(),
				contentView.getPaddingRight(),
				contentView.getPaddingBottom());
		duration = PreferenceUtil.getIntPref("Breathe_Duration", 3);
		mode = PreferenceUtil.getIntPref("Breathe_mode", 2);

		FirebaseEventUtil.sendSimpleEvent(getContext(), "breath_settings_pgshow");
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
		// Five entries, so duration ranges over 1 to 5; the adapter gets duration - 1 as its
		// selected index, e.g. a stored 3 selects position 2.
		List<String> list = new ArrayList<>();
		list.add(getString(R.string.alarm_snooze_arr_first));
		list.add(getString(R.string.alarm_snooze_arr_second));
		list.add(getString(R.string.alarm_snooze_arr_third));
		list.add(getString(R.string.alarm_snooze_arr_four));
		list.add(getString(R.string.alarm_snooze_arr_forth));
		BreatheSettingAdapter adapter = new BreatheSettingAdapter(list, duration - 1, 1);
		recyclerView.setAdapter(adapter);
		adapter.setOnItemClickListener((adp, view, position) -> onDurationClick(adapter, adp, view, position));
		// Only durations 4 and 5 scroll to their item; for 1 to 3 the list stays at its start.
		if (duration > 3) {
			recyclerView.scrollToPosition(duration - 1);
		}
		modeRecyclerView = findViewById(R.id.recycler_mode);
		modeRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
		List<String> listmode = new ArrayList<>();
		listmode.add(getString(R.string.deep_breathing));
		listmode.add(getString(R.string.box_breathing));
		listmode.add(getString(R.string.calming_breathing));
		BreatheSettingAdapter modeAdapter = new BreatheSettingAdapter(listmode, mode, 0);
		modeRecyclerView.setAdapter(modeAdapter);
		modeAdapter.setOnItemClickListener((adp, view, position) -> onModeClick(modeAdapter, adp, view, position));
		modeRecyclerView.scrollToPosition(mode);
		findViewById(R.id.back_image).setOnClickListener(this::onBackClick);
		findViewById(R.id.start).setOnClickListener(this::onStartClick);

		lottieView = findViewById(R.id.lottie);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// lottieView is only assigned at the end of onCreate, so this relies on onCreate having
		// run to completion.
		lottieView.cancelAnimation();
	}
}
