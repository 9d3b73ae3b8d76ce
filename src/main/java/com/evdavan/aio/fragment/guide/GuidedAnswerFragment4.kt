/*
 * Shows one question page of a guided answer flow with five options and accepts a single answer.
 * onCreateView inflates the layout and calls init, which binds the views, sets the title text and
 * wires each option to onSelectItem with its position. The first tap marks that option, logs an
 * analytics event and plays a short pulse. When the pulse ends, the hosting GuidedAnswerActivity
 * is asked to show the next page. The click flag blocks any further taps.
 */
package com.evdavan.aio.fragment.guide

import android.animation.Animator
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

class GuidedAnswerFragment4 : Fragment() {

    private lateinit var contentView: View
    private lateinit var title: TextView
    private lateinit var item1: RelativeLayout
    private lateinit var item1Image: ImageView
    private lateinit var item2: RelativeLayout
    private lateinit var item2Image: ImageView
    private lateinit var item3: RelativeLayout
    private lateinit var item3Image: ImageView
    private lateinit var item4: RelativeLayout
    private lateinit var item4Image: ImageView
    private lateinit var item5: RelativeLayout
    private lateinit var item5Image: ImageView

    // Set once an answer has been chosen; later taps are ignored.
    private var click = false

    /**
     * Must run after contentView is inflated, since every lookup reads from it; the !! makes a
     * missing view id crash at once.
     */
    private fun init() {
        title = contentView.findViewById(R.id.title)!!
        val msg = SpanUtil.buildColorSpan(
            getString(R.string.guided_answer4_title1),
            Color.parseColor("#0DD7F1"),
            getString(R.string.guided_answer4_title1_select)
        )
        title.text = msg
        item1 = contentView.findViewById(R.id.item1)!!
        item2 = contentView.findViewById(R.id.item2)!!
        item3 = contentView.findViewById(R.id.item3)!!
        item4 = contentView.findViewById(R.id.item4)!!
        item5 = contentView.findViewById(R.id.item5)!!
        item1Image = contentView.findViewById(R.id.item1_image)!!
        item2Image = contentView.findViewById(R.id.item2_image)!!
        item3Image = contentView.findViewById(R.id.item3_image)!!
        item4Image = contentView.findViewById(R.id.item4_image)!!
        item5Image = contentView.findViewById(R.id.item5_image)!!
        // Each listener passes its own row, check image and 1-based position, so tapping item3
        // logs "And_qu4_options3_click".
        item1.setOnClickListener { onSelectItem(item1, item1Image, 1) }
        item2.setOnClickListener { onSelectItem(item2, item2Image, 2) }
        item3.setOnClickListener { onSelectItem(item3, item3Image, 3) }
        item4.setOnClickListener { onSelectItem(item4, item4Image, 4) }
        item5.setOnClickListener { onSelectItem(item5, item5Image, 5) }
    }

    private fun onSelectItem(item: View, itemImage: ImageView, pos: Int) {
        // The flag is checked and set before any work, so only the first tap counts; nothing
        // resets it, so this fragment instance accepts one answer.
        if (click) return
        click = true
        itemImage.visibility = View.VISIBLE
        item.isSelected = true
        startAnimator(item)
        FirebaseEventUtil.sendSimpleEvent(requireContext(), "And_qu4_options$pos" + "_click")
    }

    private fun startAnimator(view: View) {
        val animatorSet = AnimatorSet()
        // Each axis goes 1 → 1.05 → 1 over the 500 ms set below, so the row grows by 5% and
        // returns to its size.
        val scaleX: ObjectAnimator = ObjectAnimator.ofFloat(view, "scaleX", 1f, 1.05f, 1f)
        val scaleY: ObjectAnimator = ObjectAnimator.ofFloat(view, "scaleY", 1f, 1.05f, 1f)
        animatorSet.play(scaleX).with(scaleY)
        animatorSet.duration = 500
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}

            // The page changes only after the pulse ends; with the as? cast, nothing advances when
            // the host is not a GuidedAnswerActivity or the fragment is detached.
            override fun onAnimationEnd(animation: Animator) {
                (activity as? GuidedAnswerActivity)?.nextPage()
            }

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationRepeat(animation: Animator) {}
        })
        animatorSet.start()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With a null parent, layout params on the XML root are not resolved against the
        // container.
        contentView = inflater.inflate(R.layout.guided_answer_fragment4, null)
        init()
        return contentView
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning to this page logs the show event again.
        FirebaseEventUtil.sendSimpleEvent(requireContext(), "And_que4_pgshow")
    }
}
