/*
 * Shows a list of strings with one entry highlighted at selectedIndex, in one of two styles fixed
 * by mode at construction. Mode 0 gives each row a selector background and drives the view's
 * selected state. Any other mode instead colours the selected entry's text white and the rest a
 * translucent white. setSelectedIndex moves the highlight and redraws all rows.
 */
package com.evdavan.aio.adapter;

import android.graphics.Color;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.evdavan.aio.R;

import java.util.List;

public class BreatheSettingAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

    /**
     * Compared with each row's adapter position, so a value outside the list's range highlights no
     * row.
     */
    private int selectedIndex = 0;
    private int mode = 0;

    public BreatheSettingAdapter(@Nullable List<String> data, int selected, int mode) {
        super(R.layout.breathe_setting_item, data);
        this.selectedIndex = selected;
        this.mode = mode;
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, String item) {
        TextView textView = helper.getView(R.id.text);
        textView.setText(item);
        if (mode == 0) {
            textView.setBackgroundResource(R.drawable.breathe_duration_background_selector);
            if (selectedIndex == helper.getAdapterPosition()) {
                textView.setSelected(true);
            } else {
                textView.setSelected(false);
            }
        } else {
            if (selectedIndex == helper.getAdapterPosition()) {
                textView.setTextColor(Color.WHITE);
            } else {
                textView.setTextColor(getContext().getResources().getColor(R.color.white_transparent_30));
            }
        }
    }

    @Override
    public int getItemPosition(@Nullable String item) {
        return super.getItemPosition(item);
    }

    public void setSelectedIndex(int position) {
        this.selectedIndex = position;
        // A full refresh is used because both the previously highlighted row and the new one must
        // rebind.
        notifyDataSetChanged();
    }
}
