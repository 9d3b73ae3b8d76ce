/*
 * Shows a vertical, custom-layout QuickAction at an anchor, listing the sound-length names with
 * the saved one marked selected. A click on a different entry saves it, logs an analytics event
 * and updates ClockSongUtils. The popup is shown from the constructor.
 */
package util.android.widget;

import android.app.Activity;
import android.view.View;

import com.evdavan.aio.music.utils.ClockSongUtils;

import util.SoundLengthSettings;
import util.analytics.FirebaseEventUtil;

/**
 * 时间选择器
 */
public class SoundScapeSelector implements QuickAction.OnActionItemClickListener {
    private final QuickAction quickAction;
    private Activity activity;

    public void dismiss(){
        if (quickAction != null) {
            quickAction.dismiss();
        }
    }

    public SoundScapeSelector(View anchor, Activity activity){
        this.activity = activity;
        quickAction = new QuickAction(activity,QuickAction.VERTICAL,true);
        String[] limits = SoundLengthSettings.getLengthNames(activity);
        int selectIndex = SoundLengthSettings.getSavedLength(activity);
        for (int idx=0; idx<limits.length; idx++) {
            // Every item has action id 0, so the row position alone identifies the chosen length.
            ActionItem itm = new ActionItem(0, limits[idx], null, idx==selectIndex);
            quickAction.addActionItem(itm, false);
            quickAction.setOnActionItemClickListener(this);
        }
        quickAction.showAtAnchor(anchor);
    }

    @Override
    public void onItemClick(QuickAction source, int pos, int action) {
        // Clicking the already-saved entry does nothing here. Position 2 logs
        // "SoundScape_Length20", saves 2 and sets time 3. Exceptions are printed rather than
        // thrown, so QuickAction still dismisses the popup after this returns.
        if (SoundLengthSettings.getSavedLength(activity)!=pos) {
            try {
                FirebaseEventUtil.sendSimpleEvent(activity,"SoundScape_Length"+(10*pos));
                SoundLengthSettings.saveLength(activity, pos);
                ClockSongUtils.INSTANCE.setTime(pos + 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
