/*
 * Runs one guided-answer screen that fills three progress rows one after another, then reveals a
 * plan button and a rotating comment banner. onCreateView inflates the layout, and init finds
 * every view, starts row 1 and schedules the first banner step. Each row counts from 0 to 100. A
 * scale-and-fade set then runs, and its end listener starts the next row by position, so the rows
 * run strictly in the order 1, 2, 3. The banner cycles through three parallel arrays using the
 * shared index and posts itself again on the main-thread handler until onDestroy removes the
 * pending runnable.
 */
package com.evdavan.aio.fragment.guide

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.Fragment
import com.evdavan.aio.R
import com.evdavan.aio.activity.GuidedAnswerActivity
import util.analytics.FirebaseEventUtil

class GuidedAnswerFragment10 : Fragment() {
    private lateinit var contentView: View

    private lateinit var title: TextView
    private lateinit var title1: TextView
    private lateinit var plan: TextView

    private lateinit var pro1: TextView
    private lateinit var pro2: TextView
    private lateinit var pro3: TextView
    private lateinit var proBar1: ProgressBar
    private lateinit var proBar2: ProgressBar
    private lateinit var proBar3: ProgressBar
    private lateinit var proTitle1: TextView
    private lateinit var proTitle2: TextView
    private lateinit var proTitle3: TextView
    private lateinit var banner: LinearLayoutCompat
    private lateinit var content: LinearLayoutCompat
    private lateinit var titleComment: TextView
    private lateinit var titleName: TextView
    private lateinit var portrait: ImageView
    private lateinit var down1: ImageView
    private lateinit var down2: ImageView
    private lateinit var down3: ImageView

    /**
     * Picks the entry shown from titles, names and icons. Only the banner's fade-out end changes
     * it, wrapping 2 back to 0, so all three arrays must keep three entries.
     */
    var index = 0
    var titles = arrayOf(
            R.string.guided_answer_comment_title1,
            R.string.guided_answer_comment_title2,
            R.string.guided_answer_comment_title3
    )
    var names = arrayOf(
            R.string.guided_answer_comment_name1,
            R.string.guided_answer_comment_name2,
            R.string.guided_answer_comment_name3
    )

    var icons = arrayOf(
            R.mipmap.anwser_portrait_1,
            R.mipmap.anwser_portrait_2,
            R.mipmap.anwser_portrait_3
    )

    // Shows the next comment in the banner
    val run: () -> Unit = { startBanner() }

    // One handler and runnable, so that onDestroy can cancel the pending banner step
    private val handler = Handler(Looper.getMainLooper())
    private val bannerRunnable = Runnable { run() }

    /**
     * Fades content out over 500 ms and swaps the text and portrait only when that fade ends, so
     * the change happens while the banner is invisible. The next step is posted as the fade-in
     * starts, so a cycle is 500 + 3000 = 3500 ms.
     */
    private fun startBanner() {
        val animator = ObjectAnimator.ofFloat(content, "alpha", 1f, 0f);
        animator.setDuration(500)
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                // For example, index 2 wraps to 0, while 0 or 1 steps up by one, so the first step
                // moves from 0 to 1.
                if (index >= 2) {
                    index = 0;
                } else {
                    index++;
                }
                titleComment.setText(titles[index])
                titleName.setText(names[index])
                portrait.setImageResource(icons[index])
                val animator = ObjectAnimator.ofFloat(content, "alpha", 0f, 1f);
                animator.setDuration(500)
                animator.start()

                // Skips rescheduling once the fragment is detached. Together with removeCallbacks
                // in onDestroy, this ends the loop.
                if (isAdded) handler.postDelayed(bannerRunnable, 3000)
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }
        })
        animator.start()
    }

    /**
     * Here time is the duration in ms of the 0 to 100 count, and pos picks what follows this row.
     * The row's title and percentage text turn white first.
     */
    private fun startPro1Animator(tle: TextView, pro: TextView, down: ImageView, proBar: ProgressBar, time: Int, pos: Int) {
        tle.setTextColor(requireActivity().resources.getColor(R.color.white))
        pro.setTextColor(requireActivity().resources.getColor(R.color.white))

        val downAnimator = AnimatorSet()
        val downX = ObjectAnimator.ofFloat(down, "scaleX", 0f, 1f);
        downX.setDuration(500)
        val downY = ObjectAnimator.ofFloat(down, "scaleY", 0f, 1f);
        downY.setDuration(500)
        // Despite its name, this fades the percentage text pro while the down image grows from
        // zero scale. All three animations run together for 500 ms.
        val title = ObjectAnimator.ofFloat(pro, "alpha", 1f, 0f);
        title.setDuration(500)
        downAnimator.play(downX).with(downY).with(title)
        // When a step is done, the next progress row starts; after the last one the plan is shown
        downAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Animators keep running after detach, and requireActivity in the next row would
                // throw, so the chain stops here.
                if (!isAdded) return
                when (pos) {
                    1 -> startPro1Animator(proTitle2, pro2, down2, proBar2, 2000, 2)
                    2 -> startPro1Animator(proTitle3, pro3, down3, proBar3, 2000, 3)
                    else -> {
                        // Reached for pos 3, or any value other than 1 and 2, and ends the chain.
                        title1.visibility = View.VISIBLE
                        plan.visibility = View.VISIBLE
                        banner.visibility = View.VISIBLE
                    }
                }
            }
        })

        // The bar and the text get the same value on each frame, for example 37 and "37%".
        val progressAnimator = ValueAnimator.ofInt(0, 100)
        progressAnimator.duration = time.toLong()
        progressAnimator.addUpdateListener { animation ->
            pro.text = "${animation.animatedValue as Int}%"
            proBar.progress = animation.animatedValue as Int
        }
        progressAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // The image is shown only now. Its scale starts at 0, so it appears by growing.
                down.visibility = View.VISIBLE
                downAnimator.start()
            }
        })
        progressAnimator.start()
    }

    /**
     * Must run after contentView is inflated. Every lookup uses !!, so a missing id throws during
     * view creation.
     */
    private fun init() {
        title = contentView.findViewById<TextView>(R.id.title)!!
        title1 = contentView.findViewById<TextView>(R.id.title1)!!
        plan  = contentView.findViewById<TextView>(R.id.plan)!!

        banner  = contentView.findViewById<LinearLayoutCompat>(R.id.banner)!!
        titleComment  = contentView.findViewById<TextView>(R.id.title_comment)!!
        titleName  = contentView.findViewById<TextView>(R.id.title_name)!!
        portrait   = contentView.findViewById<ImageView>(R.id.portrait)!!

        content  = contentView.findViewById<LinearLayoutCompat>(R.id.content)!!

        proTitle1  = contentView.findViewById<TextView>(R.id.pro_title1)!!
        pro1  = contentView.findViewById<TextView>(R.id.pro1)!!
        down1  = contentView.findViewById<ImageView>(R.id.down1)!!
        proBar1  = contentView.findViewById<ProgressBar>(R.id.pro_bar1)!!

        proTitle2  = contentView.findViewById<TextView>(R.id.pro_title2)!!
        pro2  = contentView.findViewById<TextView>(R.id.pro2)!!
        down2  = contentView.findViewById<ImageView>(R.id.down2)!!
        proBar2  = contentView.findViewById<ProgressBar>(R.id.pro_bar2)!!

        proTitle3  = contentView.findViewById<TextView>(R.id.pro_title3)!!
        pro3  = contentView.findViewById<TextView>(R.id.pro3)!!
        down3  = contentView.findViewById<ImageView>(R.id.down3)!!
        proBar3  = contentView.findViewById<ProgressBar>(R.id.pro_bar3)!!

        // Each row takes 2000 ms plus 500 ms, so the plan appears about 7500 ms after this call.
        startPro1Animator(proTitle1, pro1, down1, proBar1, 2000, 1)

        plan.setOnClickListener {
            // Logs the click before handing control to the host activity, which must be a
            // GuidedAnswerActivity or the cast throws.
            FirebaseEventUtil.sendSimpleEvent(requireContext(), "And_qu10_plan_click")
            (activity as GuidedAnswerActivity).showPlan()
        }

        // The banner's first step fires after 3000 ms, independent of the progress rows, so it
        // cycles while the banner is still hidden.
        handler.postDelayed(bannerRunnable, 3000)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        contentView = inflater.inflate(R.layout.guided_answer_fragment10, null)
        init()
        return contentView
    }

    override fun onDestroy() {
        super.onDestroy()

        // Only the pending runnable is removed. A fade already running still finishes, which is
        // why its end listener checks isAdded.
        handler.removeCallbacks(bannerRunnable)
    }

    override fun onResume() {
        super.onResume()
        // Sent on every resume, so one instance can log this page-show event more than once.
        FirebaseEventUtil.sendSimpleEvent(requireContext(), "And_que10_pgshow")
    }
}
