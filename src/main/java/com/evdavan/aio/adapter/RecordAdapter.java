/*
 * Lists recorded sessions in two row types. Type 0 rows show a date, a total duration, start and
 * end times and a decibel value. Type 1 rows use an ad layout that this adapter does not fill.
 */
package com.evdavan.aio.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.evdavan.aio.R;
import com.evdavan.aio.bean.SectionModel;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;

import util.DisplayTextUtil;
import util.TimeFormatter;

public class RecordAdapter extends BaseMultiItemQuickAdapter<SectionModel, BaseViewHolder> {

    public RecordAdapter(@Nullable List<SectionModel> data) {
        super(data);
        addItemType(0, R.layout.record_list_item);
        addItemType(1, R.layout.adview_admob_result);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, SectionModel item) {
        // Only type 0 rows are filled; type 1 rows keep their layout as inflated.
        if (helper.getItemViewType() == 0) {
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTimeInMillis(item.sectionStartDate);
            // sessions starting before 7 o'clock are shown under the previous day
            if (startCalendar.get(Calendar.HOUR_OF_DAY) < 7) {
                // A start at 02:30 on the 10th is labelled the 9th, while a start at exactly 07:00
                // keeps its own date.
                startCalendar.add(Calendar.DAY_OF_MONTH, -1);
                helper.setText(R.id.date_text, DateFormat.getDateInstance(DateFormat.MEDIUM).format(startCalendar.getTimeInMillis()));
            } else {
                helper.setText(R.id.date_text, DateFormat.getDateInstance(DateFormat.MEDIUM).format(item.sectionStartDate));
            }
            // The three stage counts are taken as minutes and summed: 120, 200 and 80 give 400
            // minutes, which is 24,000,000 ms. The 60L widens the arithmetic to long before the
            // later factors are applied.
            long duration = (item.deepCount + item.lightCount + item.remCount) * 60L * 1000;
            helper.setText(R.id.first_text, DisplayTextUtil.formatDuration(getContext(), duration, getContext().getResources().getColor(R.color.white_transparent_50)));
            helper.setText(R.id.second_text, TimeFormatter.formatTime(item.sectionStartDate));
            helper.setText(R.id.third_text, TimeFormatter.formatTime(item.sectionEndDate));
            // baseDb is cast to long, dropping any fraction before formatting.
            helper.setText(R.id.forth_text, DisplayTextUtil.formatDecibelsLong(getContext(), (long) item.baseDb, getContext().getResources().getColor(R.color.white_transparent_50)));
        }
    }
}
