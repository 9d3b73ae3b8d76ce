/*
 * Runs the first-launch guide: a three-page pager of guide fragments with a row of page
 * indicators, a privacy dialog shown once, and a final hand-off through navigateNext. navigateNext
 * sends subscribers to MainActivity and everyone else to one of several VIP activities chosen by a
 * counter read through FirebaseEventUtil, forwarding the launch source and optional guide SKU
 * taken from the starting intent, then finishes this activity. onRequestPermissionsResult for
 * request 1001 calls navigateNext before reporting the grant outcome. finish is overridden so the
 * shared SoundPlayer is released whenever the guide closes.
 */
package com.evdavan.aio.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.logging.core.Log2;

import com.evdavan.aio.R;
import com.evdavan.aio.fragment.GuideFirstFragment;
import com.evdavan.aio.fragment.GuideSecondFragment;
import com.evdavan.aio.fragment.GuideThirdFragment;
import com.evdavan.aio.vip.GuideVip16Activity;
import com.evdavan.aio.vip.GuideVip17Activity;
import com.evdavan.aio.vip.GuideVip18Activity;
import com.evdavan.aio.vip.GuideVip19Activity;
import com.evdavan.aio.vip.GuideVipActivity;
import com.evdavan.aio.vip.VipSettings;
import com.evdavan.aio.vip.hms.PrivacyDialog;
import com.evdavan.control.play.SoundPlayer;

import util.android.widget.RoundRectLayout;
import util.StatusBarHelper;
import util.analytics.FirebaseEventUtil;
import util.navigation.ContextUtil;
import util.ui.PreferenceUtil;

public class GuideActivity extends AppCompatActivity {
	public static final String TAG = "GuideActivity";


	private ViewPager viewPager;
	private GuidePagerAdapter pagerAdapter;
	private RoundRectLayout[] indicators;
	public String activityFrom;
	public String guideSku;
	public static final String EXTRA_GUIDE_SKU = "extra_guide_sku";
	/**
	 * Page count for both the adapter and the indicator array; init fills exactly three indicator
	 * slots, so changing this needs matching ids there and cases in getItem.
	 */
	int pageCount = 3;
	private void init() {
		initImmersive();
		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null) {
			supportActionBar.hide();
		}
		indicators = new RoundRectLayout[pageCount];
		indicators[0] = findViewById(R.id.indicator_first);
		indicators[1] = findViewById(R.id.indicator_second);
		indicators[2] = findViewById(R.id.indicator_third);

		viewPager = findViewById(R.id.view_pager);
		pagerAdapter = new GuidePagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		// With three pages, keeping two on each side means every guide fragment stays created
		// while paging.
		viewPager.setOffscreenPageLimit(2);
		viewPager.addOnPageChangeListener(pageChangeListener);
	}

	private void initImmersive() {
		StatusBarHelper.makeStatusBarTransparent(this);
	}

	@Override
	public void finish() {
		SoundPlayer.getInstance().release();

		super.finish();
	}

	/**
	 * Returns the application context, which navigateNext uses to start activities and the
	 * permission callback uses for its toast.
	 */
	public Context getContext() {
		return getApplicationContext();
	}
	public void navigateNext() {
		Bundle args = new Bundle();
		// Extras are only added when non-empty, so the next screen sees them absent rather than
		// empty.
		if (!TextUtils.isEmpty(activityFrom)) {
			args.putString("extra_activity_from", activityFrom);
		}
		if (VipSettings.isVip()) {
			ContextUtil.startActivityWithBundle(getContext(), MainActivity.class, args);
		} else {
			if (!TextUtils.isEmpty(guideSku)) {
				args.putString(EXTRA_GUIDE_SKU, guideSku);
			}
			// Values 16 to 19 each pick their own VIP guide variant; any other value falls through
			// to GuideVipActivity.
			long vip_guide = FirebaseEventUtil.parseCount(FirebaseEventUtil.vipGuidePay1);
			Log2.e("goVipRoute>>" + vip_guide);

			if (vip_guide == 16) {
				ContextUtil.startActivityWithBundle(getContext(), GuideVip16Activity.class, args);
			} else if (vip_guide == 17) {
				ContextUtil.startActivityWithBundle(getContext(), GuideVip17Activity.class, args);
			} else if (vip_guide == 18) {
				ContextUtil.startActivityWithBundle(getContext(), GuideVip18Activity.class, args);
			} else if (vip_guide == 19) {
				ContextUtil.startActivityWithBundle(getContext(), GuideVip19Activity.class, args);
			} else {
				ContextUtil.startActivityWithBundle(getContext(), GuideVipActivity.class, args);
			}
		}
		// Runs on both branches, so the guide closes after launching whichever screen was chosen;
		// the overridden finish also releases the SoundPlayer.
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back is ignored only while the pager reports item 3; on any other page the default
		// behaviour applies.
		if (viewPager.getCurrentItem() == 3) {
			return;
		}
		super.onBackPressed();
	}

	@SuppressLint("SourceLockedOrientationActivity")
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent() != null) {
			activityFrom = getIntent().getStringExtra("extra_activity_from");
			guideSku = getIntent().getStringExtra(EXTRA_GUIDE_SKU);
		}
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.guide_activity);
		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPostCreate(@Nullable Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The dialog is shown whenever the preference reports it has not been shown; this activity
		// never sets that flag itself.
		if (!PreferenceUtil.isPrivacyDialogShown()) {
			new PrivacyDialog(this).show();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 1001) {
			// Navigation happens first and for any outcome, including an empty result array from
			// an interrupted request; the toast and event only follow when a result is present.
			navigateNext();
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
					String denied = getString(R.string.guide_audio_deny);
					Toast.makeText(getContext(), denied, Toast.LENGTH_LONG).show();
					FirebaseEventUtil.sendSimpleEvent(getContext(), "Guide3_Micro_Denied");
				} else {
					FirebaseEventUtil.sendSimpleEvent(getContext(), "Guide3_Micro_Granted");
				}
			}
		}
	}

	private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float v, int i1) {

		}

		@Override
		public void onPageSelected(int position) {
			// Resets every indicator to the inactive colour, then paints the selected one; the
			// bounds check and the catch keep a bad position or missing view from breaking page
			// changes.
			try {
				if (position < indicators.length) {
					for (RoundRectLayout indicator : indicators) {
						indicator.setPaintColor(getContext().getResources().getColor(R.color.status_light_20));
					}
					indicators[position].setPaintColor(getContext().getResources().getColor(R.color.dialog_btn_text));
				}
			} catch (Throwable ignore) {
			}
		}

		@Override
		public void onPageScrollStateChanged(int i) {

		}
	};

	private class GuidePagerAdapter extends FragmentPagerAdapter {

		GuidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return pageCount;
		}

		@Override
		public Fragment getItem(int position) {
			// Only positions 0 to 2 get a fragment; getCount limits the pager to those.
			Fragment fragment = null;
			switch (position) {
				case 0:
					fragment = new GuideFirstFragment();
					break;
				case 1:
					fragment = new GuideSecondFragment();
					break;
				case 2:
					fragment = new GuideThirdFragment();
					break;
			}
			return fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			return fragment;
		}

		/**
		 * Positions 0 and 1 get their own token strings and every other position gets the third.
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			String result;
			if (position == 0) {
				result = "{AIO_ICON_HOME}";
			} else if (position == 1) {
				result = "{AIO_ICON_TOOLBOX}";
			} else {
				result = "{AIO_ICON_MORE}";
			}
			return result;
		}
	}
}
