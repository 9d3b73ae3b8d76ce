/*
 * Binds each MixPartEntity to a mix_part_item row, loading its icon with Glide and showing its
 * name, lock badge, loading spinner and selection state. The icon's background is tinted with the
 * color stored on the entity. convert resets that color to the default for unchecked items, while
 * checked items keep whatever color they already hold. getItemColor is the method that assigns a
 * checked item a random palette color, so it has to run before the row is rebound.
 */
package com.evdavan.aio.adapter

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.evdavan.aio.R
import com.evdavan.aio.bean.MixPartEntity
import com.evdavan.aio.vip.VipSettings

class MixPartAdapter(data: MutableList<MixPartEntity>) :
    BaseQuickAdapter<MixPartEntity, BaseViewHolder>(R.layout.mix_part_item, data) {
    val colors =
        arrayOf(
            Color.parseColor("#205487"),
            Color.parseColor("#C46746"),
            Color.parseColor("#B9B36A"),
            Color.parseColor("#7A7CF8"),
            Color.parseColor("#784809")
        )

    override fun convert(holder: BaseViewHolder, item: MixPartEntity) {

        val icon = holder.getView<ImageView>(R.id.icon)
        Glide.with(context).load(item.icon).dontAnimate().into(icon)
        holder.setText(R.id.name, item.name)
        if (item.isPro){
            // The lock shows only on pro items and only for users who are not VIP. Non-pro items
            // never show it.
            holder.setGone(R.id.content_lock, VipSettings.isVip())
        } else{
            holder.setGone(R.id.content_lock, true)
        }

        // The spinner is visible only while the item is loading.
        holder.setGone(R.id.progress, !item.isLoading)
        val nameView = holder.getView<TextView>(R.id.name)

        if (item.isCheck) {
            nameView.typeface = Typeface.DEFAULT_BOLD
        } else {
            // Binding writes the default color back into the entity, so deselected items lose
            // their palette color.
            item.color = Color.parseColor("#2C2E4A")
            nameView.typeface = Typeface.DEFAULT

        }
        icon.backgroundTintList = ColorStateList.valueOf(item.color)
    }

    fun getItemColor(item: MixPartEntity) {
        if (item.isCheck) {
            // The range 0..4 covers every index of the five-entry colors array.
            val randomIndex = (0..4).random()
            item.color = colors[randomIndex] // Randomly select a color
        } else {
            item.color = Color.parseColor("#2C2E4A") // Default color
        }
    }
}
