/*
 * Shows a dialog with wheel pickers for a duration goal in hours and minutes, stored in
 * preferences as milliseconds under one key. init builds the dialog and fills the wheels, then
 * seeds the selected values and wheel positions from the stored value. The wheel listeners keep
 * the selected hour and minute up to date. The positive button writes hour and minute as
 * milliseconds, and both buttons report to mOnKeyListener. The static helpers convert between
 * milliseconds and hour, minute and am, and read or write the preference.
 */
package com.evdavan.aio.sleeping;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.evdavan.aio.R;

import java.util.ArrayList;
import java.util.Arrays;

import util.LogUtil;
import util.TimeFormatter;
import util.pickerview.LoopListener;
import util.pickerview.LoopView;
import util.ui.PreferenceUtil;

public class DurGoalTimeDialog {

    private static final String TAG = "DurGoalTimeDialog";
    private static final String KEY_DURATION_GOAL = "duration_goal";
    /**
     * 8 h = 28,800,000 ms, returned when nothing is stored.
     */
    public static final int DEFAULT_GOAL_MILLS = 8 * 3600000; //MILLS

    private final Activity mActivity;
    private View mRootView, mPositiveContainer, mNegativeContainer, mCloseImage;
    public AlertDialog mDialog;
    public DialogInterface.OnKeyListener mOnKeyListener ;
    private long mDurationGoal;
    /**
     * Hours run 1 to 11 in steps of 1 (11 items) and minutes 0 to 50 in steps of 10 (6 items).
     * init maps stored values to indexes assuming these ranges, so changing them means changing
     * that mapping too.
     */
    public int
            mHourMinDigit = 1,
            mHourMaxDigit = 11,
            mHourStep = 1,

            mMinuteMinDigit = 0,
            mMinuteMaxDigit = 50,
            mMinuteStep = 10;

    private LoopView mHourView, mMinView, mAmView;
    private ArrayList<String> mHourModels, mMinModels, mAmModels;
    private int mSelectedHourValue, mSelectedMinValue, mSelectedAmValue;
    /**
     * readHourMinuteAm fills and returns the array it is given, so this field is overwritten by
     * the stored values.
     */
    private final int [] mDefaultHourMinuteAmpm = new int[]{7, 0, 0};

    public DurGoalTimeDialog(Activity activity){
        mActivity = activity;
        init();
    }

    /**
     * mOnKeyListener gets a dialog button constant in place of a key code, with a null event.
     * Neither branch dismisses the dialog, and taps on the root view match no branch.
     */
    private final View.OnClickListener mOnClick = new View.OnClickListener(){

        public void onClick(View v) {

            if(v == mPositiveContainer) {
                // The selected values are seeded in init, so confirming without moving a wheel
                // writes the loaded goal back.
                onWriteTime(getContext(), mSelectedHourValue, mSelectedMinValue, mSelectedAmValue);
                if (mOnKeyListener != null) {
                    mOnKeyListener.onKey(mDialog, DialogInterface.BUTTON_POSITIVE, null);
                }

            }else if(v == mNegativeContainer || v == mCloseImage) {
                if (mOnKeyListener != null) {
                    mOnKeyListener.onKey(mDialog, DialogInterface.BUTTON_NEGATIVE, null);
                }

            }
        }

    };

    /**
     * Pads single digits: 1 becomes "01", 11 stays "11".
     */
    private ArrayList<String> getHourModels() {
        final ArrayList<String> list = new ArrayList<>();
        for(int h = mHourMinDigit; h <= mHourMaxDigit; h+= mHourStep) {
            if(h < 10) {
                list.add("0" + h);
            }else {
                list.add(h + "");
            }
        }
        return list;
    }

    private ArrayList<String> getMinModels() {
        final ArrayList<String> list = new ArrayList<>();
        for(int m = mMinuteMinDigit; m <= mMinuteMaxDigit; m += mMinuteStep) {
            // %2s pads to width two with a space, which becomes a 0: 0 becomes "00", 50 stays
            // "50".
            list.add(String.format("%2s", m).replace(' ', '0'));
        }
        return list;
    }

    private ArrayList<String> getAmModels() {
        final ArrayList<String> list = new ArrayList<>();
        // Only the first two entries are used, so the array needs at least two.
        String[] strings = getContext().getResources().getStringArray(R.array.alarm_time_choose_am);
        list.add(strings[0]);
        list.add(strings[1]);
        return list;
    }

    private final LoopListener mOnHourLoop = new LoopListener() {
        @Override
        public void onItemSelect(int index) {
            try {
                // Parses the label back to a number: "07" gives 7.
                mSelectedHourValue = Integer.parseInt(mHourModels.get(index));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    };

    private final LoopListener mOnMinuteLoop = new LoopListener() {
        @Override
        public void onItemSelect(int index) {
            try {
                mSelectedMinValue = Integer.parseInt(mMinModels.get(index));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    };

    private final LoopListener mOnAmLoop = new LoopListener() {
        @Override
        public void onItemSelect(int item) {
            // The wheel index itself is stored: 0 or 1.
            mSelectedAmValue = item;
        }
    };

    protected Context getContext(){
        // Preferences and resources use the application context, while the dialog and inflater use
        // the activity.
        return mActivity.getApplicationContext();
    }

    protected void init(){
        LogUtil.e(TAG, "init");
        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        // Not cancelable, so back and outside touches do not close it. Only the buttons reach the
        // listener.
        builder.setCancelable(false);
        mDialog = builder.create();

        mRootView = mActivity.getLayoutInflater().inflate(R.layout.sleeping_fragment_dur_goal_time_choose_dialog, null);
        mRootView.setOnClickListener(mOnClick);
        mCloseImage = mRootView.findViewById(R.id.close_image);
        mCloseImage.setOnClickListener(mOnClick);

        mPositiveContainer = mRootView.findViewById(R.id.positive_container);
        mPositiveContainer.setOnClickListener(mOnClick);

        mNegativeContainer = mRootView.findViewById(R.id.negative_container);
        mNegativeContainer.setOnClickListener(mOnClick);

        mHourView = mRootView.findViewById(R.id.hour_loop_view);
        mHourView.setCanLoop(true);
        mHourView.setLineSpacingMultiplier(2.5f);
        mHourView.setLoopListener(mOnHourLoop);
        mHourModels = getHourModels();
        mHourView.setDataList(mHourModels);

        mMinView = mRootView.findViewById(R.id.min_loop_view);
        mMinView.setCanLoop(true);
        mMinView.setLineSpacingMultiplier(2.5f);
        mMinView.setLoopListener(mOnMinuteLoop);
        mMinModels = getMinModels();
        mMinView.setDataList(mMinModels);

        mAmView = mRootView.findViewById(R.id.am_loop_view);
        mAmView.setCanLoop(false);
        mAmView.setLineSpacingMultiplier(4f);
        mAmView.setLoopListener(mOnAmLoop);
        mAmModels = getAmModels();
        mAmView.setDataList(mAmModels);

        int [] result =onReadHourMinuteAm(getContext());
        mSelectedHourValue = result[0];
        mSelectedMinValue = result[1];
        mSelectedAmValue = result[2];

        // Hour h sits at index h - 1 and minute m at m / 10, so a stored 7 h 30 gives indexes 6
        // and 3.
        mHourView.setInitPosition(result[0] - 1);
        mMinView.setInitPosition(result[1] / 10);

        mAmView.setInitPosition(result[2]);
        // The am wheel is hidden, and onWriteTime ignores its value.
        mAmView.setVisibility(View.GONE);
    }

    protected int[] onReadHourMinuteAm(Context context) {
        return readHourMinuteAm(context, KEY_DURATION_GOAL, mDefaultHourMinuteAmpm);
    }

    protected void onWriteTime(Context context, int hour, int min, int am) {
        writeTime(context, KEY_DURATION_GOAL, hour, min);
    }

    public void show() {
        LogUtil.e(TAG, "show, mDialog = " + mDialog);

        if(mDialog != null){
            // Dismissing first lets repeated calls reopen the dialog without stacking it. The
            // transparent background and the custom view are set on the window after each show.
            mDialog.dismiss();
            mDialog.show();
            mDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
            mDialog.getWindow().setContentView(mRootView);
            onDialogShow();
        }
    }

    /**
     * Empty hook that subclasses can override; it runs after the content view is set.
     */
    protected void onDialogShow() {

    }

    public static int[] readHourMinuteAm(Context context) {
        // Passes a fresh default array each call so callers never share one.
        return readHourMinuteAm(context, KEY_DURATION_GOAL, new int[]{7, 0, 0});
    }

    public static int[] readHourMinuteAm(Context context, String key, int[] defaultVal) {
        long time = readTime(context, key);
        LogUtil.e(TAG, "readHourMinuteAm, time = " + TimeFormatter.slashDateTimeFormat.format(time));

        // A stored 27,000,000 ms gives 7 h and then 1,800,000 / 60,000 = 30 min. Hours are not
        // wrapped at 12 or 24.
        if(time != -1) {
            defaultVal[0] = (int) (time / (60 * 60 * 1000));
            defaultVal[1] = (int) (time % (60 * 60 * 1000) / (60 * 1000));
            defaultVal[2] = 0;
        }

        LogUtil.e(TAG, "readHourMinuteAm, res = " + Arrays.toString(defaultVal));

        return defaultVal;
    }

    public static long readTime(Context context) {
        return readTime(context, KEY_DURATION_GOAL);
    }

    public static long readTime(Context context, String key) {
        return readTime(context, key, DEFAULT_GOAL_MILLS);
    }

    public static void writeTime(Context context, String key, int hour, int min) {
        // The long factors keep the product from overflowing int: 7 h 30 gives 25,200,000 +
        // 1,800,000 = 27,000,000.
        long time = hour * 60L * 60 * 1000 + min * 60L * 1000;
        writeTime(context, key, time);
    }

    /**
     * The context is not used, because PreferenceUtil is reached statically.
     */
    public static long readTime(Context context, String key, long defaultVal) {
        return PreferenceUtil.getLongPref(key, defaultVal);
    }

    public static void writeTime(Context context, String key, long time) {
        PreferenceUtil.putLongPref(key, time);
    }
}
