/*
 * Binds each article card of the row. Glide loads the article image, center-cropped with 10 dp
 * rounded corners, into the image view, with one of five default covers shown until it loads. The
 * title is set as plain text.
 */
package com.evdavan.aio.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.evdavan.aio.R
import com.evdavan.aio.bean.HomeEntity
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import util.rxview.DensityUtil

/**
 * The home feed's horizontal row of knowledge articles (type 3 cards): the article's image and
 * title. A tap opens its url (HomeFragment).
 */
class HomeKnowledgeAdapter(data: MutableList<HomeEntity>
) : BaseQuickAdapter<HomeEntity, BaseViewHolder>(R.layout.home_knowledge_item, data) {
    override fun convert(helper: BaseViewHolder, item: HomeEntity) {
        // The placeholder cycles through the first five default covers by adapter position, so
        // positions 0 and 5 both show defaultCoverIds[0]; MultiTransformation applies the crop
        // before rounding the corners.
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
        helper.setText(R.id.title, item.title)
    }
}
