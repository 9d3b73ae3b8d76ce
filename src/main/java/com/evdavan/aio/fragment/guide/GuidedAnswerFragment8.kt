/*
 * Shows a three-option guided question. Taps pass through onSelectItem, which takes only the first
 * choice, highlights it, logs it and pulses the option; the end of the pulse calls nextPage on the
 * host GuidedAnswerActivity.
 */
package com.evdavan.aio.fragment.guide

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import com.evdavan.aio.R
import com.evdavan.aio.activity.GuidedAnswerActivity
import util.analytics.FirebaseEventUtil

class GuidedAnswerFragment8 : Fragment() {

    /**
     * This flag is never reset in this class, so after the first choice all taps are dropped, even
     * while the pulse is still running.
     */
    private var click = false
    private lateinit var contentView: View
    private lateinit var item1: RelativeLayout
    private lateinit var item2: RelativeLayout
    private lateinit var item3: RelativeLayout
    private lateinit var item1Image: ImageView
    private lateinit var item2Image: ImageView
    private lateinit var item3Image: ImageView

    /**
     * For example, position 2 logs And_qu8_options2_click. The guard comes first so that a quick
     * double tap cannot trigger nextPage twice.
     */
    private fun onSelectItem(view: View, icon: ImageView, position: Int) {
        if (click) {
            return
        }
        click = true
        icon.visibility = View.VISIBLE
        view.isSelected = true
        startAnimator(view)
        FirebaseEventUtil.sendSimpleEvent(requireContext(), "And_qu8_options" + position + "_click")
    }

    private fun init() {
        item1 = contentView.findViewById(R.id.item1)!!
        item2 = contentView.findViewById(R.id.item2)!!
        item3 = contentView.findViewById(R.id.item3)!!

        item1Image = contentView.findViewById(R.id.item1_image)!!
        item2Image = contentView.findViewById(R.id.item2_image)!!
        item3Image = contentView.findViewById(R.id.item3_image)!!

        // The numbers 1 to 3 passed here exist only to name the analytics event.
        item1.setOnClickListener {
            onSelectItem(item1, item1Image, 1)
        }
        item2.setOnClickListener {
            onSelectItem(item2, item2Image, 2)
        }
        item3.setOnClickListener {
            onSelectItem(item3, item3Image, 3)
        }
    }

    /**
     * A 500 ms pulse that scales X and Y together from 1 to 1.05 and back to 1.
     */
    private fun startAnimator(view: View) {
        val animatorSet = AnimatorSet()
        val bcAnimator = ObjectAnimator.ofFloat(
            view, "scaleX", 1f, 1.05f,
            1f
        )
        val bcAnimator2 = ObjectAnimator.ofFloat(
            view, "scaleY", 1f, 1.05f,
            1f
        )
        animatorSet.play(bcAnimator).with(bcAnimator2)
        animatorSet.duration = 500
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            // A null activity, once the fragment is detached, skips nextPage, while a host of any
            // other class makes the cast throw.
            override fun onAnimationEnd(animation: Animator) {
                (activity as GuidedAnswerActivity?)?.nextPage()
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
        animatorSet.start()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // contentView has to be set before init, which looks up every view through it.
        contentView = inflater.inflate(R.layout.guided_answer_fragment8, null)
        init()
        return contentView
    }

    override fun onResume() {
        super.onResume()
        // Logged on each resume, not only the first time the page is shown.
        FirebaseEventUtil.sendSimpleEvent(requireContext(), "And_que8_pgshow")
    }
}
