/*
 * Shows a dialog with two selectable options, index 0 (popup) and index 1 (noti), and stores the
 * confirmed index as an int preference under notifierKey. The constructor inflates the layout once
 * and preselects the stored choice. Every click goes to one shared listener, which either moves
 * the selection, confirms, or dismisses. Confirming saves the index, dismisses, and then calls
 * keyListener with DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE as the key code and a null
 * event. readNotifierIndex and saveNotifierIndex let other code use the same preference without a
 * dialog.
 */
package com.evdavan.aio.alarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdavan.aio.R;

import util.ui.PreferenceUtil;

public class RemindNotifierChooseDialog {

    private static final String dialogName = "RemindNotifierChooseDialog";
    /**
     * The preference key is built from the class name; code elsewhere must use this constant to
     * see the saved choice.
     */
    public static final String notifierKey = dialogName + "_notifier";
    private final Activity activity;
    public AlertDialog dialog;
    private View rootView;
    private View closeView;
    private View positiveView;
    private View negativeView;
    private View popupView;
    private View notiView;
    private ImageView[] optionImages;
    private TextView[] optionTexts;
    /**
     * Used as a result callback, not a key handler: onKey gets a button constant in the key-code
     * slot and a null KeyEvent, so implementations must not read the event.
     */
    public DialogInterface.OnKeyListener keyListener;

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == rootView) {
                // clicks on the root view itself are ignored
            } else if (v == positiveView) {
                // Saving comes first, so a listener that calls readNotifierIndex already sees the
                // new choice.
                saveNotifierIndex(getAppContext(), getSelectedIndex());
                if (null != dialog) dialog.dismiss();
                if (null != keyListener) keyListener.onKey(dialog, DialogInterface.BUTTON_POSITIVE, null);
            } else if (v == negativeView || v == closeView) {
                if (null != dialog) dialog.dismiss();
                if (null != keyListener) keyListener.onKey(dialog, DialogInterface.BUTTON_NEGATIVE, null);
            } else if (v == popupView) {
                selectOption(0);
            } else if (v == notiView) {
                selectOption(1);
            }
        }
    };

    public RemindNotifierChooseDialog(Activity activity) {
        this.activity = activity;
        initViews();
    }

    private Context getAppContext() {
        return activity.getApplicationContext();
    }

    /**
     * Returns the highest selected index, or 0 when no image is selected, for example after
     * selectOption was given a stored value outside 0..1.
     */
    private int getSelectedIndex() {
        int index = 0;
        for (int i = 0; i < optionImages.length; i++) {
            ImageView option = optionImages[i];
            if (option.isSelected()) {
                index = i;
            }
        }
        return index;
    }

    public static void saveNotifierIndex(Context context, int index) {
        PreferenceUtil.putIntPref(notifierKey, index);
    }

    /**
     * Marks only the image at index as selected; an index with no image, such as 2 or -1,
     * deselects both.
     */
    private void selectOption(int index) {
        try {
            for (int i = 0; i < optionImages.length; i++) {
                ImageView option = optionImages[i];
                if (i == index) {
                    option.setSelected(true);
                } else {
                    option.setSelected(false);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static int readNotifierIndex(Context context, int defaultValue) {
        return PreferenceUtil.getIntPref(notifierKey, defaultValue);
    }

    public void initViews() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        dialog = builder.create();

        rootView = activity.getLayoutInflater().inflate(R.layout.remind_setting_activity_notifier_dialog, null);
        rootView.setOnClickListener(clickListener);
        closeView = rootView.findViewById(R.id.close_image);
        closeView.setOnClickListener(clickListener);
        positiveView = rootView.findViewById(R.id.positive_container);
        positiveView.setOnClickListener(clickListener);
        negativeView = rootView.findViewById(R.id.negative_container);
        negativeView.setOnClickListener(clickListener);
        popupView = rootView.findViewById(R.id.popup_container);
        popupView.setOnClickListener(clickListener);
        notiView = rootView.findViewById(R.id.noti_container);
        notiView.setOnClickListener(clickListener);

        // The texts come from the first two entries of the remind_setting_activity_notifier array,
        // in the same order as the option images.
        optionTexts = new TextView[2];
        optionTexts[0] = rootView.findViewById(R.id.popup_text);
        optionTexts[1] = rootView.findViewById(R.id.noti_text);
        String[] options = getAppContext().getResources().getStringArray(R.array.remind_setting_activity_notifier);
        optionTexts[0].setText(options[0]);
        optionTexts[1].setText(options[1]);

        optionImages = new ImageView[2];
        optionImages[0] = rootView.findViewById(R.id.popup_image);
        optionImages[1] = rootView.findViewById(R.id.noti_image);
        // Opens with the saved choice selected, the notification (1) when none is saved.
        int selectedIndex = readNotifierIndex(getAppContext(), 1);
        selectOption(selectedIndex);

    }

    /**
     * Calling dismiss() first means repeated calls re-show the one dialog instead of stacking. The
     * custom view and transparent background are applied after show() because the AlertDialog sets
     * up its own window content when first shown.
     */
    public void show() {
        if (null != dialog) {
            dialog.dismiss();
            dialog.show();
            dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
            dialog.getWindow().setContentView(rootView);
        }
    }

}
