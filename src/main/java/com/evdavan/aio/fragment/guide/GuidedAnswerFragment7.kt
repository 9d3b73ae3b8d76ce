/*
 * Shows a guided question as four tappable options and moves on once one is chosen. onCreateView
 * inflates the layout and init binds the views and listeners. A tap goes through onSelectItem,
 * which locks further taps, marks the option, logs an event and starts a pulse animation whose end
 * calls nextPage on the host GuidedAnswerActivity.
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

class GuidedAnswerFragment7 : Fragment() {

    /**
     * Set by the first tap and never cleared here, so every later tap on any option is ignored for
     * the life of this fragment instance.
     */
    private var click = false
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
     * The guard runs first so that a second tap during the pulse cannot start another animation or
     * a second nextPage call. The event name embeds position, for example 3 gives
     * And_qu7_options3_click, and it is sent at once rather than after the animation.
     */
    private fun onSelectItem(view: View, icon: ImageView, position: Int) {
        if (click) {
            return
        }
        click = true
        icon.visibility = View.VISIBLE
        view.isSelected = true
        startAnimator(view)
        FirebaseEventUtil.sendSimpleEvent(requireContext(), "And_qu7_options" + position + "_click")
    }

    private fun init() {
        // The !! assertions make a missing view id fail here with an exception.
        title = contentView.findViewById(R.id.title)!!
        // buildColorSpan gets the full title, the colour and the title1_select string, and its
        // result becomes the title text.
        val spanStr = SpanUtil.buildColorSpan(getString(R.string.guided_answer7_title1),
            Color.parseColor("#0DD7F1"), getString(R.string.guided_answer7_title1_select))
        title.text = spanStr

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

    /**
     * Scales the view from 1 to 1.05 and back on both axes together over 500 ms, and the next page
     * is requested only when this ends.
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
            // If the fragment has lost its activity by then, the nullable cast gives null and
            // nextPage is skipped; a host of another type would make the cast throw.
            override fun onAnimationEnd(animation: Animator) {
                (activity as GuidedAnswerActivity?)?.nextPage()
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
    ): View {
        // init must come after this assignment because it reads contentView; with a null root, the
        // layout_ attributes on the root element are ignored.
        contentView = inflater.inflate(R.layout.guided_answer_fragment7, null)
        init()
        return contentView
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so coming back to this page logs the show event again.
        FirebaseEventUtil.sendSimpleEvent(requireContext(), "And_que7_pgshow")
    }
}
