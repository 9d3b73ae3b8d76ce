/*
 * Shows the user's gift codes in a list where each row can be shared or redeemed, and a separate
 * button opens the same redeem dialog with no code filled in. The progress container stays up
 * until the view model's code list is first observed; then the adapter receives the data and the
 * list replaces the progress view. Both redeem paths use the same success steps: mark matching
 * entries with status 1, set VIP through VipSettings, show a toast, refresh the adapter and
 * dismiss the dialog.
 */
package com.evdavan.aio.activity

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdavan.aio.R
import com.evdavan.aio.adapter.GiftCodeAdapter
import com.evdavan.aio.bean.GiftCodeEntity
import com.evdavan.aio.viewmodel.RedeemCodeViewModel
import com.evdavan.aio.vip.VipSettings
import com.evdavan.view.RedeemCodeDialog
import util.android.support.CommonActivity
import util.android.widget.ToastUtils
import android.widget.Toast

class GiftCodeActivity : CommonActivity() {

    override fun getTag(): String {
        return javaClass.name
    }

    /**
     * Alphabet of 35 characters sampled by generateRandomCode; each draw is independent, so
     * characters may repeat.
     */
    val base: String = "123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"

    private lateinit var recyclerView: RecyclerView
    private lateinit var progressContainer: RelativeLayout

    override fun getContentViewLayoutRes(): Int {
        return R.layout.activity_gift_code
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val viewModel = ViewModelProvider(this).get(RedeemCodeViewModel::class.java)
        // The !! makes onCreate throw if the layout lacks this view, so the layout and these ids
        // must stay in step.
        recyclerView = findViewById<RecyclerView>(R.id.recycler_code)!!
        progressContainer = findViewById<RelativeLayout>(R.id.progress_container)!!
        val adapter = GiftCodeAdapter(ArrayList())
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        recyclerView.setAdapter(adapter)
        // The adapter shows this layout whenever its list is empty, including when the observer
        // delivers an empty list.
        adapter.setEmptyView(R.layout.gift_code_empty)
        // Only taps on these two child ids reach the child-click listener below.
        adapter.addChildClickViewIds(R.id.share, R.id.redeem)
        val activity = this
        // The entity is read at the tapped position: redeem pre-fills the dialog with its code,
        // and share builds text from its day, code and time.
        adapter.setOnItemChildClickListener { _, view, position ->
            val entity: GiftCodeEntity =
                adapter.data[position]
            when (view.id) {
                R.id.redeem -> RedeemCodeDialog(
                    activity,
                    viewModel,
                    activity
                ).setCodeAndListener(entity.code) { code, dialog ->
                    for (codeEntity in adapter.data) {
                        if (code == codeEntity.code) {
                            codeEntity.status = 1
                        }
                    }
                    VipSettings.setVip(1)
                    ToastUtils.showToast(
                        activity.getContext(),
                        activity.getContext().getString(R.string.redeem_success), Toast.LENGTH_SHORT
                    )
                    adapter.notifyDataSetChanged()
                    dialog?.dismiss()
                }.show()

                // The share format string gets the day count and a link carrying code, time and
                // day as query parameters.
                R.id.share -> AboutActivity.shareText(
                    activity.getContext(),
                    activity.getString(R.string.redeem_code_title),
                    String.format(
                        activity.getString(R.string.redeem_code_share_content),
                        entity.day.toString(),
                        "https://share-host.example/five/#/sm/share-code?c=" + entity.code + "&t=" + entity.time + "&d=" + entity.day
                    )
                )
            }
        }
        // The empty code lets the user type one in. A code that matches no entry changes no status
        // but still sets VIP, and the list is refreshed only when it has entries.
        findViewById<View>(R.id.redeemed)!!.setOnClickListener { view ->
            RedeemCodeDialog(
                activity,
                viewModel,
                activity
            ).setCodeAndListener("") { code, dialog ->
                VipSettings.setVip(1)
                ToastUtils.showToast(
                    activity.getContext(),
                    activity.getContext().getString(R.string.redeem_success), Toast.LENGTH_SHORT
                )
                if (!adapter.data
                        .isEmpty()
                ) {
                    for (e in adapter.data) {
                        if (code == e.code) {
                            e.status = 1
                        }
                    }
                    adapter.notifyDataSetChanged()
                }
                dialog?.dismiss()
            }.show()
        }
        // Each emission replaces the whole list and hides the progress container, so the first
        // delivery ends the loading state.
        viewModel.getCodes().observe(
            this, Observer { codes ->
                adapter.setList(codes)
                recyclerView.setVisibility(View.VISIBLE)
                progressContainer.setVisibility(View.GONE)
            })
    }

    /**
     * Builds a 10-character string because 0..9 is inclusive and gives ten draws, each an index
     * from 0 until 35 into base.
     */
    fun generateRandomCode(): String {
        val chars = base.toCharArray()
        val sb = StringBuffer()
        for (i in 0..9) {
            val random = kotlin.random.Random.nextInt(chars.size)
            sb.append(chars[random])
        }
        return sb.toString()
    }

}
