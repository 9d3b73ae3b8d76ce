/*
 * Builds a dialog for naming a mix before it is saved, anchored to the bottom and stretched to
 * fill the window. The name field is prefilled as "Mix N" from a stored counter, and one tinted
 * circular icon is added for each player returned by MixPlayerUtils.getMixPlayers(). Tapping done
 * passes the trimmed name and the dialog itself to the done callback, which is left to dismiss it;
 * only cancel dismisses here.
 */
package com.evdavan.view

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import com.bumptech.glide.Glide
import com.evdavan.aio.R
import util.MixPlayerUtils
import util.rxview.DensityUtil
import util.ui.PreferenceUtil

class MixSaveDialog(
    context: Context,
    var done: (MixSaveDialog, String) -> Unit
) : Dialog(context, R.style.join_dialog) {

    lateinit var layout: View

    init {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layout = layoutInflater.inflate(R.layout.mix_save_dialog, null, false)
        setContentView(layout)
        val window = window
        if (window != null) {
            window.setGravity(Gravity.BOTTOM)
            window.setWindowAnimations(R.style.dialog_Anim_fade)
            val lp = window.attributes
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            lp.height = WindowManager.LayoutParams.MATCH_PARENT
            window.attributes = lp
        }
        setCanceledOnTouchOutside(false)

        // The counter starts at 1 when nothing is stored yet, so the first suggestion is "Mix 1".
        val index = PreferenceUtil.getIntPref("mix_save_name", 1)
        var edit = findViewById<EditText>(R.id.mix_name)!!
        edit.setText("Mix $index")

        layout.findViewById<TextView>(R.id.cancel)!!.setOnClickListener {
            dismiss()
        }
        layout.findViewById<TextView>(R.id.done)!!.setOnClickListener {
            var text = edit.text.toString().trim()
            // Blank or whitespace-only input is ignored, and the dialog stays open.
            if (text.isNotEmpty()) {
                // With index 3, "Mix 3" or "Road 3" ends in "3" and stores 4, while "Mix 3a" or
                // "Mix" leaves the counter at 3.
                var names = text.split(" ")
                // Advance the default name counter only when the suggested name was kept
                if (names.isNotEmpty() && names.last() == index.toString()) {
                    PreferenceUtil.putIntPref("mix_save_name", index + 1)
                }
                done.invoke(this, text)
            }
        }

        var mixViews = layout.findViewById<LinearLayoutCompat>(R.id.icon_layout)!!
        MixPlayerUtils.getMixPlayers().forEach {
            var img = ImageView(context)
            img.setBackgroundResource(R.drawable.circular_bg)
            img.backgroundTintList = ColorStateList.valueOf(it.color)
            Glide.with(context)
                .load(it.icon)
                .dontAnimate()
                .into(img)

            // Each icon is a 60dp square with 10dp padding on every side, which leaves a 40dp
            // image area, plus a 10dp outer margin.
            var params = LinearLayoutCompat.LayoutParams(DensityUtil.dpToPx(context, 60f), DensityUtil.dpToPx(context, 60f))
            var margin = DensityUtil.dpToPx(context, 10f)
            img.setPadding(margin, margin, margin, margin)
            params.setMargins(margin, margin, margin, margin)
            mixViews.addView(img, params)
        }
    }

}
