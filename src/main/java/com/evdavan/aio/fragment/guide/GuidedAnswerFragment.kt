/*
 * Plays an intro animation, then asks the host GuidedAnswerActivity for its next page.
 * onCreateView inflates the layout and calls init, which binds both text views, starts the
 * animation and schedules the advance on the shared handler; onDestroy cancels it.
 */
package com.evdavan.aio.fragment.guide

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.evdavan.aio.R
import com.evdavan.aio.activity.GuidedAnswerActivity
import util.analytics.FirebaseEventUtil

class GuidedAnswerFragment : Fragment() {

    /**
     * Delay before advancing, counted from animation start: the two animations take 1500 + 1000 =
     * 2500 ms, leaving the second title fully shown for about 1000 ms.
     */
    private val RUNNABLE_TIME = 3500L
    private lateinit var contentView: View
    private lateinit var title: TextView
    private lateinit var title1: TextView

    // Shared so the pending callback can be removed again in onDestroy
    private val handler = Handler()
    /**
     * run is read only when the callback fires, so declaring it below is fine.
     */
    private val runnable = Runnable { run() }

    private fun init() {
        title = contentView.findViewById(R.id.title)!!
        title1 = contentView.findViewById(R.id.title1)!!
        startAnimator()
    }

    private fun startAnimator() {
        val animatorSet = AnimatorSet()

        val animator = ObjectAnimator.ofFloat(title, "translationY", 1200f, 0f)
        animator.duration = 1500

        val animator1 = ObjectAnimator.ofFloat(title1, "alpha", 0f, 1f)
        animator1.duration = 1000

        // Sequential, so the fade starts only after the slide-up ends.
        animatorSet.play(animator).before(animator1)

        animatorSet.start()

        handler.postDelayed(runnable, RUNNABLE_TIME)
    }

    /**
     * The cast throws ClassCastException if the host is any other activity.
     */
    val run: () -> Unit = {
        (activity as GuidedAnswerActivity).nextPage()
    }

    @Override
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        contentView = inflater.inflate(R.layout.guided_answer_fragment, null)

        init()

        return contentView
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacks(runnable)
    }

    override fun onResume() {
        super.onResume()
        FirebaseEventUtil.sendSimpleEvent(requireContext(), "And_que_pgshow")
    }
}
