/*
 * Shows the sixth guided question: a title built by SpanUtil.buildColorSpan from two string
 * resources and a color, plus five tappable option rows. Tapping a row shows that row's image,
 * marks the row selected, logs an analytics event for its position and plays a short pulse
 * animation. When the pulse ends, the fragment asks the host GuidedAnswerActivity to go to the
 * next page. The click flag makes sure only the first tap starts this sequence.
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

class GuidedAnswerFragment6 : Fragment() {
    private lateinit var contentView: View
    private lateinit var title: TextView
    private lateinit var item1: RelativeLayout
    private lateinit var item2: RelativeLayout
    private lateinit var item3: RelativeLayout
    private lateinit var item4: RelativeLayout
    private lateinit var item5: RelativeLayout

    private lateinit var item1Image: ImageView
    private lateinit var item2Image: ImageView
    private lateinit var item3Image: ImageView
    private lateinit var item4Image: ImageView
    private lateinit var item5Image: ImageView
    /**
     * Set by the first selection and not cleared anywhere in this class, so later taps on any row
     * return early.
     */
    private var click = false


    /**
     * Needs contentView to be inflated already; onCreateView calls this right after inflating.
     */
    private fun init() {
        title = contentView.findViewById(R.id.title)!!
        val builder = SpanUtil.buildColorSpan(
            getString(R.string.guided_answer6_title1),
            Color.parseColor("#0DD7F1"),
            getString(R.string.guided_answer6_title1_select)
        )
        title.text = builder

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

        // Each row passes its own image and a 1-based position; the position only feeds the
        // analytics event name.
        item1.setOnClickListener {
            onSelectItem(
                item1,
                item1Image,
                1
            )
        }
        item2.setOnClickListener {
            onSelectItem(
                item2,
                item2Image,
                2
            )
        }
        item3.setOnClickListener {
            onSelectItem(
                item3,
                item3Image,
                3
            )
        }
        item4.setOnClickListener {
            onSelectItem(
                item4,
                item4Image,
                4
            )
        }
        item5.setOnClickListener {
            onSelectItem(
                item5,
                item5Image,
                5
            )
        }
    }

    private fun onSelectItem(item: View, itemImage: ImageView, pos: Int) {
        // Only the first chosen answer counts
        if (click) {
            return
        }
        // Set before the 500 ms animation starts, so a second tap during the pulse cannot start
        // another animation or a second nextPage call.
        click = true
        itemImage.visibility = View.VISIBLE
        item.isSelected = true
        startAnimator(item)

        // For example, tapping item3 sends "And_qu6_options3_click".
        FirebaseEventUtil.sendSimpleEvent(requireContext(), "And_qu6_options" + pos + "_click")

    }


    private fun startAnimator(view: View) {
        val set = AnimatorSet()
        // Scale goes from 1 to 1.05 and back to 1 on both axes together, so the row ends at its
        // original size.
        val animator = ObjectAnimator.ofFloat(view, "scaleX", 1f, 1.05f, 1f)
        val animator1 = ObjectAnimator.ofFloat(view, "scaleY", 1f, 1.05f, 1f)
        set.play(animator).with(animator1)
        set.duration = 500
        set.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationStart(animation: Animator, isReverse: Boolean) {}
            // The page only advances once the animation finishes, so the selected state stays
            // visible for the whole pulse.
            override fun onAnimationEnd(animation: Animator) {
                // Returns without advancing if the fragment is no longer attached; the cast
                // assumes the host is GuidedAnswerActivity.
                val mainActivity = (activity ?: return) as GuidedAnswerActivity
                mainActivity.nextPage()
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
        set.start()
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated with a null parent, so the root's layout parameters are not resolved against
        // the container.
        contentView = inflater.inflate(R.layout.guided_answer_fragment6, null)
        init()
        return contentView
    }

    override fun onResume() {
        super.onResume()

        // Logged on every resume, so it can fire more than once for the same fragment.
        FirebaseEventUtil.sendSimpleEvent(requireContext(), "And_que6_pgshow")
    }
}
