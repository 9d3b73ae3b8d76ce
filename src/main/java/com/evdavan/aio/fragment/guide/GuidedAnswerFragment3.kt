/*
 * Shows one question of the guided-answer flow: a title with a colored span and four tappable
 * options. Each option's listener calls onSelectItem with its 1-based position. The first accepted
 * tap shows that option's image, marks it selected, pulses it and logs an analytics event. When
 * the pulse ends, the host GuidedAnswerActivity is asked for the next page, so advancing waits on
 * the animation. onCreateView must run init before any click can arrive.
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

class GuidedAnswerFragment3: Fragment() {

    private lateinit var contentView: View

    private lateinit var item1: RelativeLayout
    private lateinit var item2: RelativeLayout
    private lateinit var item3: RelativeLayout
    private lateinit var item4: RelativeLayout
    private lateinit var item1Image: ImageView
    private lateinit var item2Image: ImageView
    private lateinit var item3Image: ImageView
    private lateinit var item4Image: ImageView

    private lateinit var title: TextView
    /**
     * This latch is shared by all four options, so one tap on any option locks out the rest.
     */
    private var click: Boolean = false

    private fun onItem1Click(view: View) {
        onSelectItem(item1, item1Image, 1)
    }

    private fun onItem2Click(view: View) {
        onSelectItem(item2, item2Image, 2)
    }

    private fun onItem3Click(view: View) {
        onSelectItem(item3, item3Image, 3)
    }

    private fun onItem4Click(view: View) {
        onSelectItem(item4, item4Image, 4)
    }

    private fun onSelectItem(item: View, itemImage: ImageView,pos: Int) {
        // Only the first selection is accepted
        if (click) {
            return
        }
        // The flag is set before the animation starts, so a second tap during the 500 ms pulse
        // cannot start another animation and a second nextPage call.
        click = true
        itemImage.visibility = View.VISIBLE
        item.isSelected = true
        startAnimator(item)
        // The position is built into the event name, so a tap on the third option logs
        // And_qu3_options3_click.
        FirebaseEventUtil.sendSimpleEvent(requireContext(), "And_qu3_options${pos}_click")
    }

    private fun init() {
        title = contentView.findViewById(R.id.title)!!
        val builder = SpanUtil.buildColorSpan(
            getString(R.string.guided_answer3_title1),
            Color.parseColor("#0DD7F1"),
            getString(R.string.guided_answer3_title1_select),
        )
        title.text = builder

        item1 = contentView.findViewById(R.id.item1)!!
        item2 = contentView.findViewById(R.id.item2)!!
        item3 = contentView.findViewById(R.id.item3)!!
        item4 = contentView.findViewById(R.id.item4)!!
        item1Image = contentView.findViewById(R.id.item1_image)!!
        item2Image = contentView.findViewById(R.id.item2_image)!!
        item3Image = contentView.findViewById(R.id.item3_image)!!
        item4Image = contentView.findViewById(R.id.item4_image)!!

        item1.setOnClickListener {
            onItem1Click(it)
        }
        item2.setOnClickListener {
            onItem2Click(it)
        }
        item3.setOnClickListener {
            onItem3Click(it)
        }
        item4.setOnClickListener {
            onItem4Click(it)
        }
    }

    private fun startAnimator(view: View) {
        val set = AnimatorSet()
        // Each axis goes 1 to 1.05 to 1 within the shared 500 ms, so the option swells by 5% and
        // returns to its normal size.
        val animator = ObjectAnimator.ofFloat(view, "scaleX", 1f, 1.05f, 1f,)
        val animator1 = ObjectAnimator.ofFloat(view, "scaleY", 1f, 1.05f, 1f,)
        set.play(animator).with(animator1)
        set.duration = 500
        set.addListener(object : Animator.AnimatorListener{
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                // The as? cast gives null when the fragment is not attached to a
                // GuidedAnswerActivity, and then the page does not advance.
                val activity = this@GuidedAnswerFragment3.activity as? GuidedAnswerActivity
                activity?.nextPage()
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
            override fun onAnimationStart(animation: Animator, isReverse: Boolean) {}
        })
        set.start()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // With a null parent, the root view's layout params from XML are not applied against the
        // container.
        contentView = inflater.inflate(R.layout.guided_answer_fragment3, null)
        init()
        return contentView
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so coming back to this page logs the event again.
        FirebaseEventUtil.sendSimpleEvent(requireContext(), "And_que3_pgshow")
    }
}
