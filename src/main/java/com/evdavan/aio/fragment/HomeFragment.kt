/*
 * Loads home cards from MainViewModel.homeActivity and shows them in two lists: a vertical card
 * list and a horizontal knowledge row. Each observed emission goes to updateViews. That method
 * keeps only cards whose time window is current and whose vipType suits the user, then splits them
 * by type and builds fresh adapters. An empty response and an empty filtered result each get their
 * own message in the empty view. Card taps open a WebView or, for type 1, pick an in-app screen
 * from the url code. requestRefresh sets a flag that the next onResume turns into one
 * pull-to-refresh.
 */
package com.evdavan.aio.fragment

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.evdavan.aio.R
import com.evdavan.aio.activity.BreatheSettingActivity
import com.evdavan.aio.activity.ChallengeActivity
import com.evdavan.aio.activity.ChallengeExplain60Activity
import com.evdavan.aio.activity.ChallengeExplain90Activity
import com.evdavan.aio.activity.ChallengeExplainActivity
import com.evdavan.aio.activity.MainActivity
import com.evdavan.aio.activity.WebViewActivity
import com.evdavan.aio.adapter.HomeAdapter
import com.evdavan.aio.adapter.HomeKnowledgeAdapter
import com.evdavan.aio.bean.HomeEntity
import com.evdavan.aio.viewmodel.MainViewModel
import com.evdavan.aio.vip.VipSettings
import util.TimeRangeUtils
import util.analytics.FirebaseEventUtil
import util.android.widget.ToastUtils
import util.navigation.ContextUtil
import util.ui.PreferenceUtil

class HomeFragment : CommonFragment() {
    /**
     * Holds the whole response from the last non-empty update, before the time and VIP filtering,
     * so it can contain cards that are not on screen.
     */
    var list: MutableList<HomeEntity> = ArrayList()

    lateinit var model: MainViewModel

    private lateinit var refreshLayout: SmartRefreshLayout

    private lateinit var empty: LinearLayoutCompat

    private lateinit var emptyTitle: TextView

    private lateinit var scroll: NestedScrollView

    private lateinit var recycler: RecyclerView

    private lateinit var recyclerKnowledge: RecyclerView

    /**
     * Set by requestRefresh and cleared in onResume right after it starts a refresh, so each
     * request causes at most one refresh.
     */
    var refresh = false

    override fun getContentViewLayoutRes(): Int {
        return R.layout.home_fragment
    }

    override fun createView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?) {
        initView()
    }

    private fun initView() {
        // The provider is scoped to this fragment, so the ViewModel lives as long as the fragment
        // and is not shared with the host activity.
        model = ViewModelProvider(this)[MainViewModel::class.java]
        refreshLayout = findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        empty = findViewById<LinearLayoutCompat>(R.id.empty)
        emptyTitle = findViewById<TextView>(R.id.empty_title)
        scroll = findViewById<NestedScrollView>(R.id.scroll)
        recycler = findViewById<RecyclerView>(R.id.recycler)
        recyclerKnowledge = findViewById<RecyclerView>(R.id.recycler_knowledge)
        recycler.layoutManager = LinearLayoutManager(requireContext())
        // Turned off so the vertical list scrolls with the enclosing NestedScrollView instead of
        // by itself.
        recycler.isNestedScrollingEnabled = false
        recyclerKnowledge.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        // The listener only reads the homeActivity property; any loading comes from that getter,
        // and the results arrive through the observer below.
        refreshLayout.setOnRefreshListener { model.homeActivity }
        // Each emission is copied into a mutable list, so updateViews never holds the ViewModel's
        // own list.
        model.homeActivity.observe(this) { networkResponse ->
            updateViews(
                networkResponse.toMutableList()
            )
        }
    }

    fun requestRefresh() {
        refresh = true
    }

    override fun onResume() {
        super.onResume()
        // The refresh is delayed until the fragment is resumed. autoRefresh shows the header
        // animation and fires the refresh listener set in initView.
        if (refresh) {
            refreshLayout.autoRefresh()
            refresh = false
        }
    }

    private fun updateViews(networkResponse: MutableList<HomeEntity>) {
        // An empty response is treated as a network failure: the refresh is marked failed and the
        // empty view shows the network error text.
        if (networkResponse.isEmpty()) {
            refreshLayout.finishRefresh(false)
            scroll.visibility = View.GONE
            empty.visibility = View.VISIBLE
            emptyTitle.setText(R.string.home_network_error)
        } else {
            scroll.visibility = View.VISIBLE
            empty.visibility = View.GONE
            list = networkResponse
            // keep cards whose display rule matches and whose audience fits the user's VIP state
            val adHomeData: MutableList<HomeEntity> = ArrayList()
            for (card in networkResponse) {
                // A card is shown only when the current time lies in its displayFrom/displayTo
                // window, whatever its vipType.
                val china = TimeRangeUtils.isInRange(card.displayFrom, card.displayTo)
                // Example: a VIP user passes vipType 1 and fails 0; a non-VIP user passes 0 and
                // fails 1. vipType 2 passes for both through the check on the next line.
                val isVip = if (VipSettings.isVip()) card.vipType == 1 else card.vipType == 0
                if (china && (isVip || card.vipType == 2)) {
                    adHomeData.add(card)
                }
            }
            val homeData = adHomeData
            // If every card is filtered out, the data-empty message is shown. The return comes
            // before the adapters are set, so the old adapters stay attached but hidden.
            if (homeData.isEmpty()) {
                refreshLayout.finishRefresh(false)
                scroll.visibility = View.GONE
                empty.visibility = View.VISIBLE
                emptyTitle.setText(R.string.home_data_empty)
                return
            }
            // Example: cards of types [1, 3, 2] give cardData [1, 2] and knowledgeData [3].
            val cardData = homeData.filter { it.type != 3 }.toMutableList()
            val knowledgeData = homeData.filter { it.type == 3 }.toMutableList()
            // New adapters are made on each update. The click handlers capture these same lists,
            // so a position indexes the list that the adapter shows.
            val adapter = HomeAdapter(cardData)
            recycler.adapter = adapter
            val knowledgeAdapter = HomeKnowledgeAdapter(knowledgeData)
            recyclerKnowledge.adapter = knowledgeAdapter
            adapter.setOnItemClickListener { _, _, position: Int ->
                val entity = cardData[position]
                // A non-clickable card does nothing, not even the analytics event.
                if (!entity.isClickable) {
                    return@setOnItemClickListener
                }
                FirebaseEventUtil.sendSimpleEvent(context, entity.eventName)
                // Any type other than 1 opens its url in the WebView. Type 1 treats the url as a
                // short in-app code.
                if (entity.type != 1) {
                    val intent = Intent(requireActivity(), WebViewActivity::class.java)
                    intent.putExtra("url", entity.url)
                    ContextUtil.startIntent(requireActivity(), intent)
                    return@setOnItemClickListener
                }
                val deepLink = entity.url
                if (deepLink == "1") {
                    ContextUtil.startActivityClass(requireActivity(), BreatheSettingActivity::class.java)
                    return@setOnItemClickListener
                }
                if (deepLink == "2") {
                    val intent: Intent
                    // The flag is true when the preference under informationKey is non-empty. It
                    // is stored on MainActivity, and it picks the explanation screen (with
                    // show=true) when empty, or ChallengeActivity otherwise.
                    MainActivity.wasStatusBarShown = !TextUtils.isEmpty(
                        PreferenceUtil.getStringPref(
                            ChallengeExplainActivity.informationKey,
                            ""
                        )
                    )
                    if (!MainActivity.wasStatusBarShown) {
                        intent = Intent(context, ChallengeExplainActivity::class.java)
                        intent.putExtra("show", true)
                    } else {
                        intent = Intent(context, ChallengeActivity::class.java)
                    }
                    requireActivity().startActivity(intent)
                    return@setOnItemClickListener
                }
                // Same flow as code "2", but the explanation screen is ChallengeExplain90Activity.
                if (deepLink == "3") {
                    val intent: Intent
                    MainActivity.wasStatusBarShown = !TextUtils.isEmpty(
                        PreferenceUtil.getStringPref(
                            ChallengeExplainActivity.informationKey,
                            ""
                        )
                    )
                    if (!MainActivity.wasStatusBarShown) {
                        intent = Intent(context, ChallengeExplain90Activity::class.java)
                        intent.putExtra("show", true)
                    } else {
                        intent = Intent(context, ChallengeActivity::class.java)
                    }
                    requireActivity().startActivity(intent)
                    return@setOnItemClickListener
                }
                // Same flow again with ChallengeExplain60Activity, and an extra analytics event is
                // sent before the screen starts.
                if (deepLink == "4") {
                    val intent: Intent
                    MainActivity.wasStatusBarShown = !TextUtils.isEmpty(
                        PreferenceUtil.getStringPref(
                            ChallengeExplainActivity.informationKey,
                            ""
                        )
                    )
                    if (!MainActivity.wasStatusBarShown) {
                        intent = Intent(context, ChallengeExplain60Activity::class.java)
                        intent.putExtra("show", true)
                    } else {
                        intent = Intent(context, ChallengeActivity::class.java)
                    }
                    FirebaseEventUtil.sendSimpleEvent(requireActivity(), "tzs_60_iconclick")
                    requireActivity().startActivity(intent)
                    return@setOnItemClickListener
                }
                // A type 1 card whose code is not 1 to 4 only shows an error toast.
                ToastUtils.showToast(requireContext(), requireActivity().getString(R.string.toase_native_error), Toast.LENGTH_SHORT)
            }
            // Knowledge items always open their url in the WebView, with no clickable check and no
            // analytics event.
            knowledgeAdapter.setOnItemClickListener { _, _, position: Int ->
                val entity = knowledgeData[position]
                val intent = Intent(requireActivity(), WebViewActivity::class.java)
                intent.putExtra("url", entity.url)
                ContextUtil.startIntent(requireActivity(), intent)
            }
            // The refresh is marked successful only here, after at least one card passed the
            // filter and both adapters are set.
            refreshLayout.finishRefresh(true)
        }
    }
}
