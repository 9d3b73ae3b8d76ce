/*
 * Shows six option rows and a next button, and records which rows are checked by showing or hiding
 * each row's check image and setting the row's selected state. Tapping a row goes through
 * onSelectItem, which toggles that row and keeps item6 exclusive, plays a short pulse, recomputes
 * whether next is enabled and stores the tapped row in select. onNextClick later reads select to
 * choose which GuidedAnswerActivity method moves on. Analytics events are sent on each resume and
 * each row tap.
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

class GuidedAnswerFragment1 : Fragment() {
    private lateinit var contentView: View
    private lateinit var next: TextView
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

    /**
     * Holds the row tapped last, even when that tap unchecked it, so it is not proof that the row
     * is currently checked.
     */
    private var select: View? = null

    private fun onItem1Click(view: View){
        onSelectItem(item1, item1Image, 1)
    }

    private fun onItem2Click(view: View){
        onSelectItem(item2, item2Image, 2)
    }

    private fun onItem3Click(view: View){
        onSelectItem(item3, item3Image, 3)
    }

    private fun onItem4Click(view: View){
        onSelectItem(item4, item4Image, 4)
    }

    private fun onItem5Click(view: View){
        onSelectItem(item5, item5Image, 5)
    }

    private fun onItem6Click(view: View){
        onSelectItem(item6, item6Image, 6)
    }

    private fun onNextClick(view: View){
        // Only a last tap on item6 calls goNextWithItem6; a null select, meaning no tap yet or
        // setSelect(null), goes to nextPage. The cast throws if the host activity is not a
        // GuidedAnswerActivity.
        if(select == null || select?.id != R.id.item6){
            (activity as GuidedAnswerActivity).nextPage()
        }else{
            (activity as GuidedAnswerActivity).goNextWithItem6()
        }

    }

    private fun initNext(){
        // Next ends up enabled if at least one check image is VISIBLE; the first match returns, so
        // the order of checks does not change the result.
        next.isEnabled = false
        if(item1Image.visibility == View.VISIBLE){
            next.isEnabled = true
            return
        }

        if(item2Image.visibility == View.VISIBLE){
            next.isEnabled = true
            return
        }

        if(item3Image.visibility == View.VISIBLE){
            next.isEnabled = true
            return
        }

        if(item4Image.visibility == View.VISIBLE){
            next.isEnabled = true
            return
        }

        if(item5Image.visibility == View.VISIBLE){
            next.isEnabled = true
            return
        }

        if(item6Image.visibility == View.VISIBLE){
            next.isEnabled = true
            return
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The layout is inflated without a parent, and init must run here because every lateinit
        // view field and click listener is assigned there.
        contentView = inflater.inflate(R.layout.guided_answer_fragment1, null)

        init()

        return contentView
    }

    override fun onResume() {
        super.onResume()
        // Fires on every resume, not only when the fragment is first created.
        FirebaseEventUtil.sendSimpleEvent(requireContext(),"And_que1_pgshow")
    }

    private fun init(){
        // The !! makes init throw at once if the layout lacks one of these ids.
        next = contentView.findViewById(R.id.next)!!
        title = contentView.findViewById(R.id.title)!!
        title.text = SpanUtil.buildColorSpan(getString(R.string.guided_answer1_title1), Color.parseColor("#0DD7F1"), getString(R.string.guided_answer1_title2_select))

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

        item5.setOnClickListener {
            onItem5Click(it)
        }

        item6.setOnClickListener {
            onItem6Click(it)
        }

        next.setOnClickListener {
            onNextClick(it)
        }
    }

    // Item 6 is exclusive: selecting it clears items 1-5, selecting any other item clears item 6.
    private fun onSelectItem(item: View, itemImage: ImageView, pos: Int){
        // Item6 is recognised by its view id; pos is used only in the analytics event name.
        if(item.id == R.id.item6){
            // Checked state is read from image visibility, so an INVISIBLE image counts as checked
            // and the tap sets it to GONE.
            if(itemImage.visibility == View.GONE){
                itemImage.visibility = View.VISIBLE
                item.isSelected = true
                item1Image.visibility = View.GONE
                item1.isSelected = false;
                item2Image.visibility = View.GONE
                item2.isSelected = false;
                item3Image.visibility = View.GONE
                item3.isSelected = false;
                item4Image.visibility = View.GONE
                item4.isSelected = false;
                item5Image.visibility = View.GONE
                item5.isSelected = false;
            }else{
                itemImage.visibility = View.GONE
                item.isSelected = false
            }
        }else{
            // Items 1 to 5 can be checked together. For example, with item1 and item3 checked,
            // tapping item2 checks it too, while tapping item6 clears all three.
            item6Image.visibility = View.GONE
            item6.isSelected = false

            if(itemImage.visibility == View.GONE){
                itemImage.visibility = View.VISIBLE
                item.isSelected = true
            }else{
                itemImage.visibility = View.GONE
                item.isSelected = false
            }
        }

        // The pulse plays on both check and uncheck taps.
        startAnimator(item)

        // Runs after the visibility changes so that next reflects the new state. For example,
        // unchecking the only checked row disables next.
        initNext()
        select = item
        // With pos 3 the event name is "And_qu1_options3_click".
        FirebaseEventUtil.sendSimpleEvent(requireContext(), "And_qu1_options${pos}_click")
    }


    private fun startAnimator(view: View){
        val set = AnimatorSet()
        // Scales from 1 to 1.05 and back to 1 on both axes together over 500 ms.
        val animatorX = ObjectAnimator.ofFloat(view, "scaleX", 1f, 1.05f, 1f)
        val animatorY = ObjectAnimator.ofFloat(view, "scaleY", 1f, 1.05f, 1f)
        set.play(animatorX).with(animatorY)
        set.duration = 500
        set.start()
    }

    fun getSelect(): View?{
        return select
    }

    /**
     * Replaces only the stored row; check images and the next button's enabled state are left
     * unchanged.
     */
    fun setSelect(view: View?){
        select = view
    }

}
