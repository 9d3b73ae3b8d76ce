/*
 * Hosts a two-tab pager of week and month trend pages and lays a subscription mask over them for
 * non-VIP users. initView wires the tabs, the "all" button and a shared-preference listener, which
 * onDestroy unregisters. The listener and a finished ad both rerun initProMask and post an
 * UpdateEvent, so this screen and its subscribers refresh together. showRewardedAdTrends decides
 * whether to offer an ad, and showDialog stamps the offer time before letting the user watch an
 * ad, buy, or close.
 */
package com.evdavan.aio.fragment

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.evdavan.aio.R
import com.evdavan.aio.activity.HistoryAllActivity
import com.evdavan.aio.bean.UpdateEvent
import com.evdavan.aio.vip.VipNavigator
import com.evdavan.aio.vip.VipSettings
import com.evdavan.control.admob.AdMobUtils
import org.greenrobot.eventbus.EventBus
import util.PreferenceKeys
import util.SpanUtil
import util.TimeSync
import util.TimeUtils
import util.analytics.FirebaseEventUtil
import util.ui.PreferenceUtil

class TrendFragment : CommonFragment() {
    private lateinit var mTabLayout: TabLayout
    private lateinit var mViewPager: ViewPager2
    private val mTitle: MutableList<String> = mutableListOf()
    /**
     * Only a change to "key_int_is_vip" triggers work; the mask is rebuilt before the event is
     * posted, so subscribers see the updated state.
     */
    private val mPrefListener = SharedPreferences.OnSharedPreferenceChangeListener { _, s ->
        if ("key_int_is_vip" == s) {
            initProMask()
            EventBus.getDefault().post(UpdateEvent())
        }
    }


    /**
     * Non-VIP users get the mask, and vip_all is shown only when newUser reads 0, which is also
     * its default when unset; otherwise vip_all keeps its current visibility. VIP users get both
     * views hidden.
     */
    private fun initProMask() {
        if (!VipSettings.isVip()) {
            findViewById<View>(R.id.history_subscribe_mask_container).visibility =
                View.VISIBLE
            if (PreferenceUtil.getIntPref(PreferenceKeys.newUser, 0) == 0) {
                findViewById<View>(R.id.vip_all).visibility = View.VISIBLE
            }
            val tvSubscribe = findViewById<TextView>(R.id.tv_subscribe)
            val tvDesc = requireContext().resources.getString(R.string.history_free)
            val vipDesc = requireContext().resources.getString(R.string.history_free_custom)
            // The text is built from history_free, with history_free_custom passed to SpanUtil's
            // color and line span helpers.
            tvSubscribe.text = SpanUtil.buildLineSpan(
                SpanUtil.buildColorSpan(
                    tvDesc, requireContext().resources.getColor(R.color.history_empty_subscribe_text), vipDesc
                ), vipDesc
            )
            // Assigning flags replaces every existing paint flag with only the underline flag.
            tvSubscribe.paint.flags = Paint.UNDERLINE_TEXT_FLAG
            tvSubscribe.setOnClickListener {
                VipNavigator.startVipPage(requireActivity(), "HistoryFragment", -1, "trend", 1002)
            }
        } else {
            findViewById<View>(R.id.history_subscribe_mask_container).visibility =
                View.GONE
            findViewById<View>(R.id.vip_all).visibility = View.GONE
        }
    }


    private fun initView() {
        PreferenceUtil.registerSpListener(mPrefListener)
        mTabLayout = findViewById(R.id.tabLayout)
        mViewPager = findViewById(R.id.view_pager)
        // mTitle is a field that outlives the view, so clearing it stops a second initView from
        // doubling the tabs.
        mTitle.clear()
        mTitle.add(getString(R.string.history_week))
        mTitle.add(getString(R.string.history_month))

        // The page count follows mTitle, so there are two pages: position 0 is the week page and
        // any other position is the month page.
        mViewPager.adapter = object : FragmentStateAdapter(requireActivity()) {
            override fun getItemCount(): Int {
                return mTitle.size
            }

            override fun createFragment(position: Int): Fragment {
                return if (position == 0) TrendWeekFragment() else TrendMonthFragment()
            }
        }
        // A limit equal to the page count keeps both pages alive while the user swipes.
        mViewPager.offscreenPageLimit = mTitle.size
        TabLayoutMediator(
            mTabLayout,
            mViewPager
        ) { tab: TabLayout.Tab, position: Int -> tab.text = mTitle[position] }.attach()
        // Non-VIP users are sent to the VIP page, and VIP users open the full history.
        findViewById<View>(R.id.all_container).setOnClickListener {
            if (!VipSettings.isVip()) {
                VipNavigator.startVipPage(requireActivity(), "HistoryFragment", -1, "trend", 1002)
            } else {
                startActivity(Intent(requireContext(), HistoryAllActivity::class.java))
            }
        }
        initProMask()
    }

    override fun createView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?) {
        initView()
    }

    override fun getContentViewLayoutRes(): Int = R.layout.fragment_history

    override fun onDestroy() {
        super.onDestroy()
        PreferenceUtil.unregisterSpListener(mPrefListener)
    }

    fun showDialog() {
        // The stamp is written before the dialog shows, so the 24-hour wait in
        // showRewardedAdTrends starts even if the user just closes it.
        PreferenceUtil.putLongPref(
            "rewarded_ad_trends",
            TimeSync.currentTime()
        )
        val rootView = LayoutInflater.from(context)
            .inflate(R.layout.trend_rewarded_ad_dialog, null)
        // Cancelable is false, so only the close, continue or buy views can dismiss the dialog.
        val builder = MaterialDialog.Builder(requireActivity()).apply {
            customView(rootView, false)
            cancelable(false)
        }
        val dialog = builder.build()
        // A transparent window lets the custom layout's own shape show.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        FirebaseEventUtil.sendSimpleEvent(context, "ad_trend_dialog")
        val continueContainer = rootView.findViewById<View>(R.id.ad_container)!!
        continueContainer.setOnClickListener {
            dialog.dismiss()
            AdMobUtils.showOpenAd(requireActivity(), false) {
                FirebaseEventUtil.sendSimpleEvent(context, "ad_trend_complete")
                // The stored time is 10000 ms earlier than now; for example, a completion at time
                // t stores t − 10000.
                PreferenceUtil.putLongPref(
                    "rewarded_trends_vip",
                    TimeSync.currentTime() - 10000L * 1
                )
                initProMask()
                EventBus.getDefault().post(UpdateEvent())
            }
        }
        val closeImage = rootView.findViewById<View>(R.id.close_image)!!
        closeImage.setOnClickListener { dialog.dismiss() }
        val buyContainer = rootView.findViewById<View>(R.id.buy_container)!!
        buyContainer.setOnClickListener {
            dialog.dismiss()
            VipNavigator.startVipPage(requireActivity(), "HistoryFragment", -1, "trend", 1002)
            FirebaseEventUtil.sendSimpleEvent(context, "ad_trend_dialog_all")
        }
    }

    var showRewarded = false

    // Offers the rewarded-ad dialog to non-VIP users at most once a day, starting a day after first open
    fun showRewardedAdTrends() {
        // Returns early when AppFirstOpenTime is missing, because its default is the current time
        // and the day gap is then 0.
        if (showRewarded || VipSettings.isVip() || TimeUtils.daysBetween(PreferenceUtil.getLongPref(
                "AppFirstOpenTime", System.currentTimeMillis()), System.currentTimeMillis()
            ) < 1
        ) return
        val lastShowTime = PreferenceUtil.getLongPref(
            "rewarded_ad_trends", 0L
        )
        // 24·60·60·1000 = 86,400,000 ms. With no stored stamp, lastShowTime is 0, so the first
        // check passes.
        if (TimeSync.currentTime() - lastShowTime > 24 * 60 * 60 * 1000L) {
            // When isRewardedAd() is true the custom dialog is shown; otherwise showRewardedAd is
            // called without the dialog.
            if (AdMobUtils.isRewardedAd()) {
                showDialog()
            } else {
                AdMobUtils.showRewardedAd(requireActivity())
            }
        }
    }
}
