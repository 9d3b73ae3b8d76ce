/*
 * Shows one guided-question page with a coloured title and four choice rows. Tapping a row marks
 * it selected, shows its image, logs an analytics event and plays a short pulse animation; when
 * the animation ends, the host activity is asked to move to the next page. onCreateView must run
 * init before any of the lateinit views are used. One click flag is shared by all four rows, so
 * only one choice is ever acted on.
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

class GuidedAnswerFragment5: Fragment() {

    private lateinit var contentView: View
    private lateinit var title: TextView

    private lateinit var item1 : RelativeLayout
    private lateinit var item2 : RelativeLayout
    private lateinit var item3 : RelativeLayout
    private lateinit var item4 : RelativeLayout

    private lateinit var item1Image : ImageView
    private lateinit var item2Image : ImageView
    private lateinit var item3Image : ImageView
    private lateinit var item4Image : ImageView

    // Only the first selection is handled
    private var click = false

    /**
     * The flag is set before the animation starts, so any tap during or after the 500 ms pulse
     * returns at once and nextPage is not requested a second time. pos runs from 1 to 4 and goes
     * into the event name; for example, option 3 logs "And_qu5_options3_click".
     */
    private fun onSelectItem(view: View, itemImage: ImageView, pos:Int) {
        if (click) return
        click = true
        itemImage.visibility = View.VISIBLE
        view.isSelected = true
        startAnimator(view)
        FirebaseEventUtil.sendSimpleEvent(requireContext(), "And_qu5_options${pos}_click")
    }

    private fun init() {
        title = contentView.findViewById(R.id.title)!!
        // Only the part of the title that matches the second string resource is coloured; the rest
        // keeps the TextView's default colour.
        val spanString = SpanUtil.buildColorSpan(getString(R.string.guided_answer5_title1), Color.parseColor("#0DD7F1"), getString(R.string.guided_answer5_title1_select))
        title.text = spanString

        item1 = contentView.findViewById(R.id.item1)!!
        item2 = contentView.findViewById(R.id.item2)!!
        item3 = contentView.findViewById(R.id.item3)!!
        item4 = contentView.findViewById(R.id.item4)!!

        item1Image = contentView.findViewById(R.id.item1_image)!!
        item2Image = contentView.findViewById(R.id.item2_image)!!
        item3Image = contentView.findViewById(R.id.item3_image)!!
        item4Image = contentView.findViewById(R.id.item4_image)!!

        item1.setOnClickListener {
            onSelectItem(item1, item1Image, 1)
        }

        item2.setOnClickListener {
            onSelectItem(item2, item2Image, 2)
        }

        item3.setOnClickListener {
            onSelectItem(item3, item3Image, 3)
        }

        item4.setOnClickListener {
            onSelectItem(item4, item4Image, 4)
        }

    }

    private fun startAnimator(view: View) {
        val set = AnimatorSet()
        // Each axis goes from 1 to 1.05 and back to 1. The row grows by 5% and ends at its normal
        // size, and because X and Y run together its aspect ratio is kept.
        val scaleXAnimator = ObjectAnimator.ofFloat(view, "scaleX", 1f, 1.05f, 1f)
        val scaleYAnimator = ObjectAnimator.ofFloat(view, "scaleY", 1f, 1.05f, 1f)
        set.play(scaleXAnimator).with(scaleYAnimator)
        set.duration = 500
        set.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {

            }

            // The safe cast gives null when the fragment is detached or hosted by another
            // activity, so no page change is requested then.
            override fun onAnimationEnd(animation: Animator) {
                // 下一页
                (activity as? GuidedAnswerActivity)?.nextPage()
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }

        })
        set.start()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // With a null parent, the root view gets no layout params from the container.
        contentView = inflater.inflate(R.layout.guided_answer_fragment5, null)
        init()
        return contentView
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so coming back to this page logs the show event again.
        FirebaseEventUtil.sendSimpleEvent(requireContext(), "And_que5_pgshow")
    }

}
