/*
 * A multiple-choice question page in a guided flow where the user may tick any number of seven
 * option rows. The visibility of each row's check image is the only record of what is selected.
 * onCreateView inflates the layout, and init binds the views, sets the colored title and wires the
 * listeners. Each tap goes through onSelectItem, which flips the image and the row's selected
 * state, plays a pulse, updates Next and logs an analytics event. Next hands control to the
 * hosting GuidedAnswerActivity, so the fragment needs that activity as its host.
 */
package com.evdavan.aio.fragment.guide

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.evdavan.aio.R
import com.evdavan.aio.activity.GuidedAnswerActivity
import util.SpanUtil
import util.analytics.FirebaseEventUtil

class GuidedAnswerFragment9 : Fragment() {
    private lateinit var contentView: View
    private lateinit var title: TextView
    private lateinit var next: TextView
    private lateinit var item1: RelativeLayout
    private lateinit var item2: RelativeLayout
    private lateinit var item3: RelativeLayout
    private lateinit var item4: RelativeLayout
    private lateinit var item5: RelativeLayout
    private lateinit var item6: RelativeLayout
    private lateinit var item7: RelativeLayout

    private lateinit var item1Image:ImageView
    private lateinit var item2Image:ImageView
    private lateinit var item3Image:ImageView
    private lateinit var item4Image:ImageView
    private lateinit var item5Image:ImageView
    private lateinit var item6Image:ImageView
    private lateinit var item7Image:ImageView

    override fun onCreateView( inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        contentView = inflater.inflate(R.layout.guided_answer_fragment9, null)
        init()
        return contentView
    }

    private fun init() {
        title = contentView.findViewById(R.id.title)!!
        // The title is built from the full question string plus a portion of it and a color, and
        // the resulting builder is set directly as the title text.
        val builder = SpanUtil.buildColorSpan(
            getString(R.string.guided_answer9_title1),
            Color.parseColor("#0DD7F1"),
            getString(R.string.guided_answer9_title1_select)
        )
        title.text = builder

        next = contentView.findViewById(R.id.next)!!
        item1 = contentView.findViewById(R.id.item1)!!
        item2 = contentView.findViewById(R.id.item2)!!
        item3 = contentView.findViewById(R.id.item3)!!
        item4 = contentView.findViewById(R.id.item4)!!
        item5 = contentView.findViewById(R.id.item5)!!
        item6 = contentView.findViewById(R.id.item6)!!
        item7 = contentView.findViewById(R.id.item7)!!

        // No separate selection list is kept: initNext and onSelectItem read these images'
        // visibility to know which options are checked.
        item1Image = contentView.findViewById(R.id.item1_image)!!
        item2Image = contentView.findViewById(R.id.item2_image)!!
        item3Image = contentView.findViewById(R.id.item3_image)!!
        item4Image = contentView.findViewById(R.id.item4_image)!!
        item5Image = contentView.findViewById(R.id.item5_image)!!
        item6Image = contentView.findViewById(R.id.item6_image)!!
        item7Image = contentView.findViewById(R.id.item7_image)!!

        // Each row passes its own check image and its position, counted from 1. The position is
        // used only to name the analytics event.
        item1.setOnClickListener { onSelectItem(item1, item1Image, 1) }
        item2.setOnClickListener { onSelectItem(item2, item2Image, 2) }
        item3.setOnClickListener { onSelectItem(item3, item3Image, 3) }
        item4.setOnClickListener { onSelectItem(item4, item4Image, 4) }
        item5.setOnClickListener { onSelectItem(item5, item5Image, 5) }
        item6.setOnClickListener { onSelectItem(item6, item6Image, 6) }
        item7.setOnClickListener { onSelectItem(item7, item7Image, 7) }

        // initNext is not called here, so until the first tap Next keeps whatever enabled state
        // the layout gives it.
        next.setOnClickListener {
            (activity as GuidedAnswerActivity).nextPage()
        }
    }

    // Next is enabled only while at least one option is checked
    private fun initNext() {
        // Next is reset first and then re-enabled by the first VISIBLE image found. For example,
        // if only item5 is checked, items 1 to 4 fail the test, item5 passes, and Next ends
        // enabled.
        next.isEnabled = false
        if (item1Image.visibility == View.VISIBLE) {
            next.isEnabled = true
        } else if (item2Image.visibility == View.VISIBLE) {
            next.isEnabled = true
        } else if (item3Image.visibility == View.VISIBLE) {
            next.isEnabled = true
        } else if (item4Image.visibility == View.VISIBLE) {
            next.isEnabled = true
        } else if (item5Image.visibility == View.VISIBLE) {
            next.isEnabled = true
        } else if (item6Image.visibility == View.VISIBLE) {
            next.isEnabled = true
        } else if (item7Image.visibility == View.VISIBLE) {
            next.isEnabled = true
        }
    }

    private fun onSelectItem(view: View, itemImage: ImageView, pos: Int) {
        // The toggle only tests for GONE, so any other visibility counts as checked. Tapping a
        // checked row turns it back to GONE and unselected.
        if (itemImage.visibility == View.GONE) {
            itemImage.visibility = View.VISIBLE
            view.isSelected = true
        } else {
            itemImage.visibility = View.GONE
            view.isSelected = false
        }
        // The pulse, the Next update and the event all run on both check and uncheck.
        startAnimator(view)
        initNext()
        // The event name comes from the position; for example, pos 3 gives
        // "And_qu9_options3_click".
        FirebaseEventUtil.sendSimpleEvent(requireContext(), "And_qu9_options"+pos + "_click")
    }

    private fun startAnimator(view: View) {
        val animatorSet = AnimatorSet()
        // Both axes run together from 1 to 1.05 and back to 1 over 500 ms. This gives a 5% pulse
        // that ends at the original size.
        val pbx = ObjectAnimator.ofFloat(view, "scaleX", 1f, 1.05f, 1f)
        val pby = ObjectAnimator.ofFloat(view, "scaleY", 1f, 1.05f, 1f)
        animatorSet.play(pbx).with(pby)
        animatorSet.duration = 500
        animatorSet.start()
    }

    override fun onResume() {
        super.onResume()
        // The event is sent on every resume, so coming back to this page logs it again.
        FirebaseEventUtil.sendSimpleEvent(requireContext(), "And_que9_pgshow")
    }
}
