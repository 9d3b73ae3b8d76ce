/*
 * Binds GiftCodeEntity rows into gift_code_item views. The status decides whether the share and
 * redeem buttons or a corner label show. The code is split by dashes for reading, and the expiry
 * time is formatted into the due_on string.
 */
package com.evdavan.aio.adapter

import android.graphics.Color
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.evdavan.aio.R
import com.evdavan.aio.bean.GiftCodeEntity
import util.TimeFormatter

class GiftCodeAdapter : BaseQuickAdapter<GiftCodeEntity, BaseViewHolder> {

    constructor(data: MutableList<GiftCodeEntity>) : super(
        R.layout.gift_code_item,
        data
    )

    // Inserts a dash after every third character unless fewer than four characters follow.
    private fun formatCode(code: String): String {
        val chars = code.toCharArray()
        val sb = StringBuffer()
        // For a 10-character code, index 2 (7 left) and index 5 (4 left) get a dash but index 8 (1
        // left) does not, so ABCDEFGHIJ becomes ABC-DEF-GHIJ.
        for ((index, c) in chars.withIndex()) {
            sb.append(c)
            if ((chars.size - 1 - index) >= 4 && (index + 1) % 3 == 0) {
                sb.append("-")
            }
        }
        return sb.toString()
    }

    override fun convert(helper: BaseViewHolder, item: GiftCodeEntity) {
        // Rows are recycled, so selection, corner text, enabled state and colour are reset to the
        // redeemed look before every bind. Without this, a row reused from an expired item would
        // keep its selected, disabled corner.
        helper.itemView.setSelected(false)
        val corner = helper.getView<TextView>(R.id.corner)
        corner.setText(R.string.redeemed)
        corner.setEnabled(true)
        corner.setTextColor(Color.parseColor("#7D4545"))
        // Status 1 keeps the default redeemed corner. Statuses 2 and -1 set their own text, white
        // colour, a disabled corner and a selected row. Any other value, 0 included, shows share
        // and redeem and hides the corner.
        when (item.status) {
            2 -> {
                helper.itemView.setSelected(true)
                corner.setText(R.string.have_expired)
                corner.setEnabled(false)
                corner.setTextColor(Color.WHITE)
                helper.setGone(R.id.share, true)
                    .setGone(R.id.redeem, true)
                    .setVisible(R.id.corner, true)
            }

            1 -> helper.setGone(R.id.share, true)
                .setGone(R.id.redeem, true)
                .setVisible(R.id.corner, true)

            -1 -> {
                helper.itemView.setSelected(true)
                corner.setText(R.string.have_invalid)
                corner.setEnabled(false)
                corner.setTextColor(Color.WHITE)
                helper.setGone(R.id.share, true).setGone(R.id.redeem, true).setVisible(
                    R.id.corner,
                    true
                )
            }

            else -> helper.setGone(R.id.share, false).setGone(R.id.redeem, false)
                .setVisible(R.id.corner, false)
        }
        // The day count is shown as a plain number.
        helper.setText(R.id.code, formatCode(item.code)).setText(R.id.day, item.day.toString())
        helper.setText(
            R.id.time, String.format(
                context.getString(R.string.due_on),
                TimeFormatter.usDateFormat.format(
                    item.time
                )
            )
        )
    }

}
