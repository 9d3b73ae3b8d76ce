/*
 * Fills a record_day_item row from a SectionModel. The row shows the goal percentage as text and
 * as a circular arc, and the section's start and end times. It also shows total sleep time and
 * time to fall asleep, both formatted with a half-transparent white accent. The snoring and
 * dream-talk clip counts default to zero and are replaced from noiseType when that list has
 * entries.
 */
package com.evdavan.aio.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.evdavan.aio.R
import com.evdavan.aio.bean.SectionModel
import com.evdavan.view.GoalCircularProgressView
import util.DisplayTextUtil
import util.TimeFormatter
import androidx.core.math.MathUtils

class RecordDayAdapter(data: MutableList<SectionModel>) :
    BaseQuickAdapter<SectionModel, BaseViewHolder>(R.layout.record_day_item, data) {


    override fun convert(holder: BaseViewHolder, item: SectionModel) {
        var goal = item.goalPercent
        // Only the label is clamped, so a goal of 130 reads as 100 and a goal of -5 reads as 0.
        holder.setText(R.id.progress_text, MathUtils.clamp(goal, 0L, 100L).toString())
        holder.setText(R.id.time,  TimeFormatter.formatTime(item.sectionStartDate) + " - "+ TimeFormatter.formatTime(item.sectionEndDate))
        val progress =  holder.getView<GoalCircularProgressView>(R.id.progress)

        progress.startAngle =  (270.0f)
        progress.setSweepPercent(goal.toFloat())

        // Stage counts are treated as minutes. For example, 300 deep + 120 light + 60 REM gives
        // 480 × 60000 = 28,800,000 ms.
        val sleepmillis = (item.deepCount + item.lightCount + item.remCount) * 60000L
        holder.setText(R.id.first_text,  DisplayTextUtil.formatDuration(context, sleepmillis,context.resources.getColor(R.color.white_transparent_50)))
        holder.setText(R.id.second_text,  DisplayTextUtil.formatDuration(context, item.fallAsleepDuration,context.resources.getColor(R.color.white_transparent_50)))
        // Both labels are reset to zero so a recycled row never keeps another section's clip
        // counts.
        var noisePosition =  0
        holder.setText(R.id.snoring, String.format(context.getString(R.string.record_clips), noisePosition))
        holder.setText(R.id.dream_talk, String.format(context.getString(R.string.record_clips), noisePosition))


        // Index 0 feeds the snoring label and index 1 the dream-talk label, so a non-empty list is
        // expected to hold both counts.
        item.noiseType?.let { list ->
            if (list.isNotEmpty()) {
                holder.setText(R.id.snoring, String.format(context.getString(R.string.record_clips), list[0]))
                holder.setText(R.id.dream_talk, String.format(context.getString(R.string.record_clips), list[1]))
            }
        }



    }

}
