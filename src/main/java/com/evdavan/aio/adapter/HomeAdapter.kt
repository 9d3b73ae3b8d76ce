/*
 * Binds HomeEntity rows into home_item cards. The image area is sized from the screen width, and
 * Glide loads the image with a placeholder chosen by position. For type 0 items a tips badge shows
 * a countdown computed from startTime and endTime against TimeSync.currentTime(). parseTimeMillis
 * returns the current time for a missing or unparsable string, so such a time counts as now. The
 * not-started branches write isOngoing = false onto the item, so binding also changes the data.
 */
package com.evdavan.aio.adapter

import android.content.res.ColorStateList
import android.graphics.Color
import android.text.TextUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.evdavan.aio.R
import com.evdavan.aio.bean.HomeEntity
import util.rxview.DensityUtil
import util.TimeSync
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import java.text.SimpleDateFormat
import java.util.Locale

class HomeAdapter(data: MutableList<HomeEntity>
) : BaseQuickAdapter<HomeEntity, BaseViewHolder>(R.layout.home_item, data) {
    override fun convert(helper: BaseViewHolder, item: HomeEntity) {
        // Screen width minus 40dp on each side. If 40dp is 120px, a 1080px screen gives 840, and
        // the image height below becomes 504.
        val max: Int =
            (context.getResources().getDisplayMetrics().widthPixels - DensityUtil.dpToPx(context, 40f) * 2)
        val imageLayout = helper.getView<RelativeLayout>(R.id.image_layout)
        val layoutParams: LinearLayoutCompat.LayoutParams =
            imageLayout.getLayoutParams() as LinearLayoutCompat.LayoutParams
        layoutParams.height = (max * .6f).toInt()
        imageLayout.setLayoutParams(layoutParams)
        // The placeholder index is position % 5, so MusicAdapter.defaultCoverIds needs at least
        // five entries.
        Glide.with(context).load(item.image)
            .placeholder(MusicAdapter.defaultCoverIds[helper.getAdapterPosition() % 5]).apply(
                RequestOptions.bitmapTransform(
                    MultiTransformation(
                        CenterCrop(),
                        RoundedCorners(
                            DensityUtil.dpToPx(context, 10f)
                        )
                    )
                )
            ).into(helper.getView<ImageView>(R.id.image))
        helper.setText(R.id.title, item.title).setText(R.id.sub_title, item.subTitle)

        // The badge is visible only for type 0. The icon is hidden by default and shown again only
        // in the last-five-days branch, which also resets recycled rows.
        helper.setVisible(R.id.tips_bg, (item.type == 0))
        helper.setGone(R.id.tips_icon, true)
        if (item.type == 0) {
            // Hours elapsed since the start time
            val span: Long = (TimeSync.currentTime() - parseTimeMillis(item.startTime)) / 3600000
            val tips = helper.getView<TextView>(R.id.tips)
            val bg = helper.getView<LinearLayoutCompat>(R.id.tips_bg)
            // Integer division truncates toward zero, so up to an hour before the start span is 0
            // and the item takes the running branch. At 72 or more hours before the start it shows
            // home_started; nearer the start it shows home_begin.
            if (span < 0) {
                if (span <= -72) {
                    tips.setText(R.string.home_started)
                    bg.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#747474")))
                    item.isOngoing = false
                } else {
                    tips.setText(R.string.home_begin)
                    bg.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#4C63FF")))
                    item.isOngoing = false
                }
            } else {
                // Hours left until the end time
                val hour: Long = (parseTimeMillis(item.endTime) - TimeSync.currentTime()) / 3600000
                // The float division keeps fractions: 119 hours gives 4.96 and reaches the
                // countdown, while 120 hours gives 5 and shows home_conduct.
                val day = hour / 24f
                if (day >= 5) {
                    tips.setText(R.string.home_conduct)
                    bg.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#BB4CFF")))
                } else {
                    helper.setGone(R.id.tips_icon, false)
                    // Above 24 hours the count is in whole days, so 50 hours shows 2. At 24 hours
                    // or fewer it counts hours.
                    if (hour > 24) {
                        tips.setText(
                            String.format(
                                context.getString(R.string.home_end), (hour / 24).toInt()
                            )
                        )
                        bg.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FF9A4C")))
                    } else {
                        bg.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FF4C4C")))
                        // At or past the end time the text still shows 1 hour, so the string never
                        // gets a zero or negative count.
                        if (hour <= 0) {
                            tips.setText(
                                String.format(
                                    context.getString(R.string.home_end_hour), 1
                                )
                            )
                        } else {
                            tips.setText(
                                String.format(
                                    context.getString(R.string.home_end_hour), hour.toInt()
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Parses the "yyyy-MM-dd HH:mm:ss" pattern in the default locale and time zone. An empty
     * startTime therefore gives span 0, and the item counts as running. An empty endTime gives
     * about 0 hours, which shows the one-hour text.
     */
    fun parseTimeMillis(time: String): Long {
        val lastData = "yyyy-MM-dd HH:mm:ss"
        val format = SimpleDateFormat(lastData, Locale.getDefault())
        var millis: Long
        if (TextUtils.isEmpty(time)) {
            millis = TimeSync.currentTime()
        } else {
            try {
                // Malformed text throws inside the try and falls back to the current time.
                millis = format.parse(time).getTime()
            } catch (e: Exception) {
                millis = TimeSync.currentTime()
            }
        }
        return millis
    }

}
