/*
 * Debug screen that shows the Android id, an encoded device id, manufacturer, model, the time zone
 * and the float stored under key_base_db (25.0 when unset), plus a button that calls resetPushed
 * on the SampleDbHelper instance.
 */
package com.evdavan.aio.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.audio.db.SampleDbHelper;

import com.evdavan.aio.R;

import util.DeviceIdUtils;
import util.TimeZoneUtil;
import util.ui.PreferenceUtil;

public class DebugActivity extends util.android.support.CommonActivity {

	@Override
	protected int getContentViewLayoutRes() {
		return R.layout.activity_debug;
	}

	@Override
	protected String getTag() {
		return "DebugActivity";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView)findViewById(R.id.aid)).setText(DeviceIdUtils.getAndroidId(getContext()));
		((TextView)findViewById(R.id.aid_base)).setText(DeviceIdUtils.getEncodedDeviceId(getContext()));
		((TextView)findViewById(R.id.manufacturer)).setText(Build.MANUFACTURER);
		((TextView)findViewById(R.id.model)).setText(Build.MODEL);
		((TextView)findViewById(R.id.time_zone)).setText(TimeZoneUtil.getTimeZone());
		((TextView)findViewById(R.id.base_db)).setText(PreferenceUtil.getFloatPref("key_base_db", 25.0F) +"");
		findViewById(R.id.push).setOnClickListener(this::onPushClick);
	}

	private void onPushClick(View view) {
		SampleDbHelper.getInstance(this).resetPushed();
	}
}
