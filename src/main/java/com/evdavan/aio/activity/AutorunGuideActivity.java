/*
 * Shows a step-by-step guide that asks the user to grant the app a system permission or exemption,
 * with a screenshot set and a settings screen chosen by the integer extra EXTRA_MANUFACTURER.
 * onCreate reads that index before init() runs, and init() uses it to size the pager, build one
 * dot indicator per page and wire every button to one shared click consumer. The pager's
 * page-change listener keeps the dots in step with the visible page. Tapping the settings button
 * launches the matching system screen through the application context. The other buttons close the
 * guide, and one of them also saves the "autorun_guide_never" preference.
 */
package com.evdavan.aio.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evdavan.aio.R;

import util.TimeUtils;
import util.StatusBarHelper;
import util.analytics.FirebaseEventUtil;
import util.android.support.WrapContentViewPager;
import util.android.widget.RoundRectLayout;
import util.ui.PreferenceUtil;
import util.rxview.RxView;

public class AutorunGuideActivity extends AppCompatActivity {

    public static final String TAG = "AutorunGuideActivity";

    public static final String KEY_IS_FIRST_OPEN = "is_first_open";
    public static final String EXTRA_MANUFACTURER = "extra_manufacturer";

    private WrapContentViewPager viewPager;
    private GuidePagerAdapter pagerAdapter;
    private View tipContainer, settingContainer, alreadyContainer, okContainer, neverContainer;
    private ImageView neverImage;
    private ViewGroup indicatorContainer;
    private RoundRectLayout[] indicators;

    private int manufacturerIndex = 0;

    /**
     * Each row is the screenshot set for one value of manufacturerIndex, so the valid indices are
     * 0, 1 and 2, with 1, 2 and 3 pages. The same index picks the branch in
     * openManufacturerSettings, so the rows and those branches must stay in the same order.
     */
    private static final int[][] GUIDE_SCREENSHOTS = {
            {R.drawable.autorun_guide_screenshot_dnd},
            {R.drawable.autorun_guide_screenshot_samsung_1, R.drawable.autorun_guide_screenshot_samsung_2},
            {R.drawable.autorun_guide_screenshot_huawei_1, R.drawable.autorun_guide_screenshot_huawei_2, R.drawable.autorun_guide_screenshot_huawei_3}};

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {}

        @Override
        public void onPageSelected(int position) {

            try {
                // The bounds check and the catch-all keep a page callback from crashing the
                // activity if the pager and the indicator array ever disagree in size.
                if (position < indicators.length) {
                    // All dots are cleared first, so exactly one dot stays highlighted; for
                    // example, selecting page 2 of 3 dims dots 0 and 1 and enlarges dot 2.
                    for (RoundRectLayout indicator : indicators) {
                        setIndicatorState(indicator, false);
                    }
                    setIndicatorState(indicators[position], true);
                }
            } catch (Throwable e) {
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {}
    };

    /**
     * One consumer serves every clickable view and tells them apart by identity, so a view stored
     * in a field must be assigned before clicks on it can match. A click that matches no branch,
     * such as on neverContainer, does nothing here.
     */
    RxView.Consumer<View> clickListener = new RxView.Consumer<View>() {
        @Override
        public void accept(View view) throws Exception {
            if (view.getId() == R.id.back_image) {
                finish();
            } else if (view == settingContainer) {

                openManufacturerSettings();
                FirebaseEventUtil.sendSimpleEvent(getContext(), "Alarm_Permit_btnSettings");
            } else if (view == alreadyContainer) {
                // The checkbox state is flipped and then persisted, so a tap from the default
                // unselected state stores true.
                neverImage.setSelected(!neverImage.isSelected());
                PreferenceUtil.putBooleanPref("autorun_guide_never", neverImage.isSelected());
                finish();
                FirebaseEventUtil.sendSimpleEvent(getContext(), "Alarm_Permit_btnAllowed");
            } else if (view == okContainer) {
                finish();
                FirebaseEventUtil.sendSimpleEvent(getContext(), "Alarm_Permit_btnNotNow");
            }
        }
    };

    private void init() {
        initImmersive();
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null)
            supportActionBar.hide();
        ImageView backImage = findViewById(R.id.back_image);
        if (backImage != null)
            RxView.clicks(backImage).subscribe(clickListener);
        TextView titleText = findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(getTitle());
        }
        viewPager = findViewById(R.id.view_pager);
        pagerAdapter = new GuidePagerAdapter(getContext());
        viewPager.setAdapter(pagerAdapter);
        // A limit of 2 keeps up to two pages alive on each side of the current one, so even the
        // three-page set is never re-inflated while swiping.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(pageChangeListener);
        tipContainer = findViewById(R.id.tip_container);

        int pageCount = GUIDE_SCREENSHOTS[manufacturerIndex].length;
        indicatorContainer = findViewById(R.id.indicator_container);
        // A single screenshot needs no dots, so the row is hidden when there is only one page.
        indicatorContainer.setVisibility(pageCount >= 2 ? View.VISIBLE : View.GONE);
        indicators = new RoundRectLayout[pageCount];
        for (int i = 0; i < pageCount; i++) {
            RelativeLayout indicator = (RelativeLayout) getLayoutInflater().inflate(R.layout.autorun_guide_page_indicator_item, null);
            indicatorContainer.addView(indicator);
            indicators[i] = indicator.findViewById(R.id.indicator_layout);
            setIndicatorState(indicators[i], false);
            // Every dot starts dimmed and then the first one is highlighted, which matches the
            // pager's initial page 0 before any page-change callback fires.
            if (i == 0) {
                setIndicatorState(indicators[i], true);
            }
        }
        settingContainer = findViewById(R.id.setting_container);
        RxView.clicks(settingContainer).subscribe(clickListener);
        neverContainer = findViewById(R.id.never_container);
        RxView.clicks(neverContainer).subscribe(clickListener);
        neverImage = findViewById(R.id.never_image);
        okContainer = findViewById(R.id.ok_container);
        RxView.clicks(okContainer).subscribe(clickListener);
        alreadyContainer = findViewById(R.id.already_container);
        RxView.clicks(alreadyContainer).subscribe(clickListener);
    }

    private void initImmersive() {
        StatusBarHelper.makeStatusBarTransparent(this);
    }

    /**
     * Sizes are raw pixels, not dp: a checked dot is 16x16 with radius 8 and an unchecked one is
     * 12x12 with radius 6. Because the radius is always half the width, the dot stays a circle.
     */
    private void setIndicatorState(RoundRectLayout imageView, boolean checked) {
        imageView.setPaintColor(Color.parseColor(checked ? "#4A4A4A" : "#D8D8D8"));
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.width = checked ? 16 : 12;
        layoutParams.height = checked ? 16 : 12;
        imageView.setLayoutParams(layoutParams);
        imageView.setRadius(layoutParams.width / 2);
    }

    /**
     * Opens the vendor's startup-control activity by explicit component. If that fails, for
     * example because the component is missing on the device, it falls back to the app-detail page
     * of the same package through TimeUtils.openAppDetail.
     */
    private void openHuaweiSettings() {
        try {

            final Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"));
            // getContext() returns the application context, which has no activity task of its own,
            // so every launch in this class adds FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } catch (Throwable e) {
            TimeUtils.openAppDetail(getContext(), "com.huawei.systemmanager");
        }
    }

    private void openNotificationPolicySettings() {
        final Intent intent = new Intent();
        intent.setAction(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    private void openSamsungBatterySettings() {
        final Intent intent = new Intent();
        intent.setAction("com.samsung.android.sm.ACTION_BATTERY");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    /**
     * Runs only on API 17 and above. A launch failure in the first two branches is caught and
     * printed, so nothing opens and the guide stays on screen. An index outside 0..2 opens
     * nothing.
     */
    private void openManufacturerSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                if (manufacturerIndex == 0) {
                    openNotificationPolicySettings();
                } else if (manufacturerIndex == 1) {
                    openSamsungBatterySettings();
                } else if (manufacturerIndex == 2) {
                    openHuaweiSettings();
                }
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    /**
     * Returns the application context rather than the activity. Both the analytics calls and the
     * settings launches go through it.
     */
    public Context getContext() {
        return getApplicationContext();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        FirebaseEventUtil.sendSimpleEvent(getContext(), "Alarm_Permit_Guideshow");
        Intent intent = getIntent();
        if (intent != null) {
            // This has to be read before init(), because the pager adapter and the indicator count
            // both index GUIDE_SCREENSHOTS with it. An absent extra means index 0.
            manufacturerIndex = intent.getIntExtra(EXTRA_MANUFACTURER, 0);
        }
        setContentView(R.layout.autorun_guide_activity);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {

            // Back is consumed and ignored while tipContainer exists and is not visible. Nothing
            // in this class changes its visibility, so the outcome depends on how the layout
            // declares it.
            if (tipContainer != null && tipContainer.getVisibility() != View.VISIBLE) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Pages the screenshot row selected by manufacturerIndex. Each page is an inflated
     * autorun_guide_pager_item whose root also serves as the page key.
     */
    private class GuidePagerAdapter extends PagerAdapter {

        LayoutInflater inflater;
        Context context;

        public GuidePagerAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            int count = GUIDE_SCREENSHOTS[manufacturerIndex].length;
            return count ;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The cast assumes the page layout's root is a LinearLayout. Any other root type would
            // throw here and in destroyItem.
            return view == ((LinearLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The view is inflated without attaching, so that container parameters apply, and is
            // then added by hand. This is the order PagerAdapter expects when instantiateItem both
            // adds the view and returns it.
            final View root = inflater.inflate(R.layout.autorun_guide_pager_item, container, false);
            ImageView imageView = root.findViewById(R.id.imageView);
            imageView.setImageResource(GUIDE_SCREENSHOTS[manufacturerIndex][position]);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            container.addView(root);
            return root;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((LinearLayout) object);
        }
    }
}
