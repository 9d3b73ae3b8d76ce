/*
 * Shows a custom AlertDialog with hour, minute and AM/PM wheels, and converts between an {hour,
 * minute, am} triple and a timestamp kept in preferences. The constructor inflates the layout and
 * seeds the wheels from the subclass's readDefaultTime. Wheel listeners keep the selected fields
 * current, and the positive button hands them to saveTime before notifying keyListener. The static
 * helpers read and write those timestamps under a key, following TimeFormatter.is24Hour for 12- or
 * 24-hour form. show attaches the view and then calls onViewReady.
 */
package com.evdavan.aio.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.evdavan.aio.R;

import java.util.ArrayList;
import java.util.Calendar;

import util.TimeFormatter;
import util.LogUtil;
import util.pickerview.LoopListener;
import util.pickerview.LoopView;
import util.ui.PreferenceUtil;

/**
 * Common Time Choose Dialog
 */

public abstract class TimeChooseDialog {

    private static final String TAG = "CommonTimeChooseDialog";
    
    private final Activity activity;
    private View dialogView;

    /**
     * Receives button results as onKey calls, where the keyCode argument is
     * DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE and the KeyEvent is null. Implementations
     * must not dereference the event.
     */
    public DialogInterface.OnKeyListener keyListener;
    public AlertDialog alertDialog;


    private LoopView hourLoop;
    private LoopView minuteLoop;
    private LoopView amLoop;

    private View closeImage;
    private View positiveContainer;
    private View negativeContainer;

    private ArrayList<String> hourOptions;
    private ArrayList<String> minuteOptions;
    private ArrayList<String> amOptions;
    private int selectedHour, selectedMinute, selectedAm;

    /**
     * One listener serves all four views, and clicks on dialogView itself match no branch and do
     * nothing. The handler never dismisses alertDialog, so closing it is left to keyListener or a
     * subclass.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == positiveContainer) {
                // saveTime runs first, so the subclass handles the chosen time before the listener
                // is told.
                saveTime(getContext(), selectedHour, selectedMinute, selectedAm);
                if (keyListener != null) {
                    keyListener.onKey(alertDialog, DialogInterface.BUTTON_POSITIVE, null);
                }
            } else if (view == negativeContainer || view == closeImage) {
                if (keyListener != null) {
                    keyListener.onKey(alertDialog, DialogInterface.BUTTON_NEGATIVE, null);
                }
            }
        }
    };

    private final LoopListener hourSelectListener = new LoopListener() {
        @Override
        public void onItemSelect(int item) {
            try {
                // Entries are zero-padded numbers, so "01" parses to 1 and index 0 gives 12 or 24.
                // A parse failure leaves selectedHour unchanged.
                selectedHour = Integer.parseInt(hourOptions.get(item));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    };

    private final LoopListener minuteSelectListener = new LoopListener() {
        @Override
        public void onItemSelect( int item) {
            try {
                selectedMinute = Integer.parseInt(minuteOptions.get(item));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    };

    private final LoopListener amSelectListener = new LoopListener() {
        @Override
        public void onItemSelect( int item) {
            // The index is used as-is, so the first entry gives 0 and the second gives 1, matching
            // Calendar.AM and Calendar.PM.
            selectedAm = item;
        }
    };

    /**
     * initViews runs inside the constructor, so the subclass's readDefaultTime is called before
     * that subclass's own field initializers and constructor body have run.
     */
    public TimeChooseDialog(Activity context) {
        activity = context;
        initViews();
    }

    private ArrayList<String> buildAmOptions() {
        ArrayList<String> options = new ArrayList<>();
        String[] list = getContext().getResources().getStringArray(R.array.alarm_time_choose_am);
        options.add(list[0]); // Am
        options.add(list[1]); // Pm
        return options;
    }

    private ArrayList<String> buildHourOptions() {
        ArrayList<String> options = new ArrayList<>();
        // Index 0 holds max and index k holds hour k. The 12-hour list is therefore 12, 01, ...,
        // 11 and the 24-hour list is 24, 01, ..., 23.
        int max = TimeFormatter.is24Hour ? 24 : 12;
        int i;
        for (i = 1; i <= max; i++) {
            if (i < 10)
                options.add("0" + i);
            else {
                if (i == max) {
                    options.add(0, "" + i);
                } else {
                    options.add("" + i);
                }
            }
        }
        return options;
    }

    private ArrayList<String> buildMinuteOptions() {
        ArrayList<String> options = new ArrayList<>();
        // Yields twelve entries, 00 through 55 in steps of 5. %2s pads 5 to " 5" and the space
        // becomes 0, giving "05".
        for (int i = 0; i < 59; i += 5) {
            String valueString = String.format("%2s", i).replace(' ', '0');
            options.add(valueString);
        }
        return options;
    }

    public static String formatTime(Context context, String key, int[] defaultValues) {
        int[] values = readHourMinuteAm(context, key, defaultValues);
        String hourStr = String.valueOf(values[0]);
        String minuteStr = String.format("%2s", values[1]).replace(' ', '0');
        String[] amPm = context.getResources().getStringArray(R.array.alarm_time_choose_am);
        // The hour is not padded, and in 24-hour mode the suffix is empty but the space remains.
        // For example, {7, 5, 1} in 12-hour mode gives 7:05 followed by the array's second label.
        String hourMinuteStr = hourStr + ":" + minuteStr + " " + (TimeFormatter.is24Hour ? "" : amPm[values[2]]);
        return hourMinuteStr;
    }

    public static int[] readHourMinuteAm(Context context, String key, int[] defaultValues) {
        long time = readTime(context, key);
        LogUtil.e("RemindWorker", "readHourMinuteAm, time = " + TimeFormatter.slashDateTimeFormat.format(time));
        // values aliases the caller's array, so a stored time overwrites defaultValues in place
        // and that same array is returned.
        int[] values = defaultValues;
        // -1 is the default that readTime supplies, meaning no time is stored under key.
        if (time != -1) {
            // Have set previous time, so just return it
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);

            int hour = calendar.get(TimeFormatter.is24Hour ? Calendar.HOUR_OF_DAY : Calendar.HOUR);
            // Calendar.HOUR runs 0 to 11, so in 12-hour mode both 00:30 and 12:30 give hour 0 and
            // are shown as 12. AM_PM tells them apart.
            values[0] = !TimeFormatter.is24Hour && hour == 0 ? 12 : hour;
            values[1] = calendar.get(Calendar.MINUTE);
            values[2] = calendar.get(Calendar.AM_PM);
        }
        return values;
    }

    public static void writeHourMinuteAm(Context context, String key, int hour, int minute, int am) {
        Calendar calendar = Calendar.getInstance();
        if (TimeFormatter.is24Hour) {
            calendar.set(Calendar.HOUR_OF_DAY, hour);
        } else {
            // Turns the displayed 12 back into Calendar.HOUR 0, so 12 with am 0 becomes 00:xx and
            // 12 with am 1 becomes 12:xx.
            if (hour == 12) {
                calendar.set(Calendar.HOUR, 0);
            } else {
                calendar.set(Calendar.HOUR, hour);
            }
            calendar.set(Calendar.AM_PM, am);
        }
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        writeTime(context, key, calendar.getTimeInMillis());
    }

    public static long readTime(Context context, String key) {
        return readTimeWithDefault(context, key, -1);
    }

    public static long readTimeWithDefault(Context context, String key, long defTimeValue) {
        long time = PreferenceUtil.getLongPref( key, defTimeValue);
        String message = "ALARM::KEY::readTime time = " + time + ", " + TimeFormatter.shortYearMinuteFormat.format(time);
        return time;
    }

    public static void writeTime(Context context, String key, long value) {
        PreferenceUtil.putLongPref( key, value);
        String message = "ALARM::KEY::writeTime time = " + value + ", " + TimeFormatter.shortYearMinuteFormat.format(value);
    }

    protected Context getContext() {
        return activity.getApplicationContext();
    }

    protected void initViews() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        // Back presses and outside taps do not cancel, so the dialog closes only through code.
        dialogBuilder.setCancelable(false);
        alertDialog = dialogBuilder.create();

        dialogView = activity.getLayoutInflater().inflate(R.layout.common_time_choose_dialog, null);
        dialogView.setOnClickListener(clickListener);

        closeImage = dialogView.findViewById(R.id.close_image);
        closeImage.setOnClickListener(clickListener);

        positiveContainer = dialogView.findViewById(R.id.positive_container);
        positiveContainer.setOnClickListener(clickListener);

        negativeContainer = dialogView.findViewById(R.id.negative_container);
        negativeContainer.setOnClickListener(clickListener);

        hourLoop = dialogView.findViewById(R.id.hour_loop_view);
        hourLoop.setCanLoop(true);
        hourLoop.setLineSpacingMultiplier(2.5f);
        hourLoop.setLoopListener(hourSelectListener);
        hourOptions = buildHourOptions();
        hourLoop.setDataList(hourOptions);

        minuteLoop = dialogView.findViewById(R.id.min_loop_view);
        minuteLoop.setCanLoop(true);
        minuteLoop.setLineSpacingMultiplier(2.5f);
        minuteLoop.setLoopListener(minuteSelectListener);
        minuteOptions = buildMinuteOptions();
        minuteLoop.setDataList(minuteOptions);

        amLoop = dialogView.findViewById(R.id.am_loop_view);
        amLoop.setCanLoop(false);
        amLoop.setLineSpacingMultiplier(4.0f);
        amLoop.setLoopListener(amSelectListener);
        amOptions = buildAmOptions();
        amLoop.setDataList(amOptions);

        // readDefaultTime must return at least three values: hour, minute and the AM_PM index.
        int[] values = readDefaultTime(getContext());
        selectedHour = values[0];
        selectedMinute = values[1];
        selectedAm = values[2];
        // The hour's position equals its value because index k holds hour k. For minutes, 37 gives
        // index 7, the 35 entry.
        hourLoop.setInitPosition(values[0]);
        minuteLoop.setInitPosition(values[1] / 5);
        amLoop.setInitPosition(values[2]);

        // In 24-hour mode the AM/PM wheel is hidden, but selectedAm still keeps its default and is
        // passed to saveTime.
        if (TimeFormatter.is24Hour) {
            amLoop.setVisibility(View.GONE);
        } else {
            amLoop.setVisibility(View.VISIBLE);
        }
    }

    public void show() {
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog.show();
            alertDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
            // Set after show, once AlertDialog has built its own content, so dialogView replaces
            // it. onViewReady then runs with the view attached.
            alertDialog.getWindow().setContentView(dialogView);
            onViewReady();
        }
    }

    protected abstract int[] readDefaultTime(Context context);

    protected abstract void saveTime(Context context, int hour, int minute, int am);

    protected abstract void onViewReady();
}
