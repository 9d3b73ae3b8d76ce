/*
 * Shows a guided question with a colored title and six choice rows, and accepts one tap as the
 * answer. onCreateView inflates the layout and calls init, which finds the views and connects each
 * row to onSelectItem with its 1-based position. onSelectItem sets the shared click flag to block
 * later taps, reveals the row's image, marks the row selected, logs an analytics event and starts
 * a short pulse. When the pulse ends, the hosting activity is asked for the next page. onResume
 * logs a page-shown event.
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

class GuidedAnswerFragment2 : Fragment() {

    /**
     * Assigned in onCreateView before init runs, because init finds every child view through it.
     */
    private lateinit var contentView: View

    private lateinit var title: TextView

    private lateinit var item1: RelativeLayout
    private lateinit var item2: RelativeLayout
    private lateinit var item3: RelativeLayout
    private lateinit var item4: RelativeLayout
    private lateinit var item5: RelativeLayout
    private lateinit var item6: RelativeLayout

    private lateinit var item1Image: ImageView
    private lateinit var item2Image: ImageView
    private lateinit var item3Image: ImageView
    private lateinit var item4Image: ImageView
    private lateinit var item5Image: ImageView
    private lateinit var item6Image: ImageView

    // Only the first selection is accepted
    private var click = false

    /**
     * Each lookup ends in !!, so a layout that lacks any of these ids fails here with a
     * NullPointerException, not later when a row is tapped.
     */
    private fun init() {
        title = contentView.findViewById(R.id.title)!!
        title.text = SpanUtil.buildColorSpan(
            getString(R.string.guided_answer2_title1),
            Color.parseColor("#0DD7F1"),
            getString(R.string.guided_answer2_title1_select)
        )

        item1 = contentView.findViewById(R.id.item1)!!
        item2 = contentView.findViewById(R.id.item2)!!
        item3 = contentView.findViewById(R.id.item3)!!
        item4 = contentView.findViewById(R.id.item4)!!
        item5 = contentView.findViewById(R.id.item5)!!
        item6 = contentView.findViewById(R.id.item6)!!

        item1Image = contentView.findViewById(R.id.item1_image)!!
        item2Image = contentView.findViewById(R.id.item2_image)!!
        item3Image = contentView.findViewById(R.id.item3_image)!!
        item4Image = contentView.findViewById(R.id.item4_image)!!
        item5Image = contentView.findViewById(R.id.item5_image)!!
        item6Image = contentView.findViewById(R.id.item6_image)!!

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
        item5.setOnClickListener {
            onSelectItem(item5, item5Image, 5)
        }
        item6.setOnClickListener {
            onSelectItem(item6, item6Image, 6)
        }
    }

    private fun onSelectItem(item: View, itemImage: ImageView, position: Int) {
        if (click) {
            return
        }
        // Set before the animation starts, so taps during the 500 ms pulse are also dropped.
        // Nothing in this class resets it, so a fragment instance accepts one answer for its whole
        // life.
        click = true
        itemImage.visibility = View.VISIBLE
        item.isSelected = true
        startAnimator(item)
        // The event name carries the position, so tapping item3 sends "And_qu2_options3_click".
        FirebaseEventUtil.sendSimpleEvent(
            requireContext(),
            "And_qu2_options${position}_click"
        )
    }

    private fun startAnimator(item: View) {
        val animatorSet = AnimatorSet()
        // The keyframes 1 → 1.05 → 1 make the row grow by 5% and return to full size in a single
        // run, so the row ends at its normal scale.
        val anim1 = ObjectAnimator.ofFloat(item, "scaleX", 1f, 1.05f, 1f)
        val anim2 = ObjectAnimator.ofFloat(item, "scaleY", 1f, 1.05f, 1f)

        //两个动画同时进行
        animatorSet.play(anim1).with(anim2)

        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {}
            override fun onAnimationRepeat(animator: Animator) {}
            // Advances the page only if this fragment is still hosted by a GuidedAnswerActivity
            // when the animation finishes.
            override fun onAnimationEnd(animator: Animator) {
                (activity as? GuidedAnswerActivity)?.nextPage()
            }
            // Android also calls onAnimationEnd after a cancel, so a cancelled pulse still
            // advances the page.
            override fun onAnimationCancel(animator: Animator) {}
            override fun onAnimationStart(animator: Animator, isReverse: Boolean) {
            }
        })

        animatorSet.duration = 500 //动画执行时间

        //开始动画
        animatorSet.start()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated with a null parent, so the layout params on the XML root are not resolved
        // against the container. The fragment manager attaches the view afterwards.
        contentView = inflater.inflate(R.layout.guided_answer_fragment2, null)
        init()
        return contentView
    }

    /**
     * Runs each time the page comes back to the foreground, not just the first time, so the show
     * event can be logged more than once per fragment.
     */
    override fun onResume() {
        super.onResume()
        FirebaseEventUtil.sendSimpleEvent(
            requireContext(),
            "And_que2_pgshow"
        )

    }
}
