/*
 * Shows a subscription paywall with a yearly and a monthly plan, built on CommonVipActivity's
 * billing flow. initViews binds views, click listeners and prices, and runs at creation and again
 * on every VIP change. selectPay redraws the highlight from type, and the buy button turns type
 * into the sku that is passed to billing and returned by getProductSku. A noise_pro preference
 * flag moves from 1 to 2 when closing shows the web offer, and from 1 to 3 after a purchase.
 */
package com.evdavan.aio.vip

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import com.evdavan.aio.R
import com.evdavan.aio.activity.WebViewActivity
import com.evdavan.aio.vip.hms.VipSku
import com.evdavan.aio.vip.hms.VipPriceHelper
import util.TimeSync
import util.analytics.FirebaseEventUtil
import util.navigation.ContextUtil
import util.ui.PreferenceUtil

class NoiseVipActivity : CommonVipActivity() {
    /**
     * Selected plan: 0 is yearly and 1 is monthly. It is kept across initViews reruns.
     */
    var type = 0

    lateinit var year: LinearLayoutCompat

    lateinit var month: LinearLayoutCompat

    lateinit var yearImage: ImageView

    lateinit var monthImage: ImageView

    lateinit var yearPrice: TextView

    lateinit var yearMonthPrice: TextView

    lateinit var monthPrice: TextView

    lateinit var originalMonthPrice: TextView


    /**
     * Holds the monthly product until the buy button picks a plan.
     */
    var sku = VipSku.SKU_9_99

    override fun getProductSku(): VipSku {
        return sku
    }

    override fun onVipChanged() {
        initViews()
    }

    override fun onPurchaseSuccess() {
        // Only a pending flag of 1 becomes 3; a flag already at 2 stays 2, even after a purchase.
        if (PreferenceUtil.getIntPref("noise_pro", 0) == 1) {
            PreferenceUtil.putIntPref("noise_pro", 3)
        }
    }

    // On leaving, shows the web offer page once while the noise_pro flag is pending
    fun close() {
        // The offer opens only when the reviewButton count is exactly 1 and the flag is 1. In
        // every case the activity then finishes.
        if (FirebaseEventUtil.parseCount(FirebaseEventUtil.reviewButton) == 1L) {
            if (PreferenceUtil.getIntPref("noise_pro", 0) == 1) {
                // Setting 2 before launching stops the offer from opening on later closes, and the
                // stored time records when it was shown.
                PreferenceUtil.putIntPref("noise_pro", 2)
                PreferenceUtil.putLongPref("noise_pro_time", TimeSync.currentTime())
                val intent = Intent(applicationContext, WebViewActivity::class.java)
                intent.putExtra("url", "https://pages.example/five/#/sm/get-vip?t=" + TimeSync.currentTime())
                ContextUtil.startIntent(
                    this@NoiseVipActivity,
                    intent
                )
            }
        }
        finish()
    }

    /**
     * Back runs the same offer check as the close icon.
     */
    override fun onBackPressed() {
        close()
    }

    override fun getContentViewLayoutRes(): Int {
        return R.layout.activity_noise_vip
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Also runs from onVipChanged, so views, listeners and prices are bound again when
        // product data arrives. Listeners are replaced, not added twice.
        initViews()
    }

    private fun initViews() {
        val restoreText = findViewById<View>(R.id.restore_text)!!
        restoreText.setOnClickListener {
            restorePurchases()
        }
        val ivClose = findViewById<View>(R.id.close_image)!!
        ivClose.setOnClickListener {
            close()
        }

        year = findViewById(R.id.year)!!
        month = findViewById(R.id.month)!!
        yearImage = findViewById(R.id.year_image)!!
        monthImage = findViewById(R.id.month_image)!!
        yearPrice = findViewById(R.id.year_price)!!
        yearMonthPrice = findViewById(R.id.year_month_price)!!
        monthPrice = findViewById(R.id.month_price)!!
        originalMonthPrice = findViewById(R.id.original_month_price)!!
        // Reapplies the kept type, so a rerun after onVipChanged keeps the user's choice.
        selectPay(type)
        soundName = "noise"
        year.setOnClickListener {
            type = 0
            selectPay(0)
        }
        month.setOnClickListener {
            type = 1
            selectPay(1)
        }

        val buyContainer = findViewById<View>(R.id.buy_container)!!
        buyContainer.setOnClickListener {
            FirebaseEventUtil.sendSimpleEvent(
                context,
                "sm_old_buy_click"
            )
            // sku is set before billing starts so getProductSku reports the plan being bought.
            // Type 1 is monthly; any other value is yearly.
            sku = if (type == 1) {
                VipSku.SKU_9_99
            } else {
                VipSku.SKU_29_99
            }
            launchDefaultBillingFlow(sku)
        }


        // These locals shadow the year and month view fields for the rest of this method and hold
        // unit labels for price text.
        val month = resources.getString(R.string.vip_sku_month)
        val year = resources.getString(R.string.vip_sku_year)

        yearPrice.text = VipPriceHelper.formatPrice(VipSku.SKU_29_99.productId, year, "$29.99")
        monthPrice.text = VipPriceHelper.formatPrice(VipSku.SKU_9_99.productId, month, "$9.99")
        // Passes 1f/12 as the averaging factor for the yearly product; the fallback $2.49 matches
        // $29.99 / 12 rounded down.
        yearMonthPrice.text = VipPriceHelper.formatAveragePrice(VipSku.SKU_29_99.productId, month, 1f/12, "$2.49")

        // The strike-through flag is OR-ed in, so existing paint flags stay set.
        originalMonthPrice.setPaintFlags(originalMonthPrice.getPaintFlags() or Paint.STRIKE_THRU_TEXT_FLAG)
        originalMonthPrice.setText("(" + VipPriceHelper.formatPrice(VipSku.SKU_14_99.productId, month, "$14.99") + ")")

        val textSub = findViewById<TextView>(R.id.subs_text)!!
        VipPriceHelper.setSubscriptionText(context, textSub)
    }

    private fun selectPay(type: Int) {
        // Both options are cleared first, so exactly one is marked; any type other than 0 marks
        // monthly.
        year.setSelected(false)
        month.setSelected(false)
        yearImage.setImageResource(R.drawable.noise_no_select_icon)
        monthImage.setImageResource(R.drawable.noise_no_select_icon)
        if (type == 0) {
            year.setSelected(true)
            yearImage.setImageResource(R.drawable.noise_select_icon)
        } else {
            month.setSelected(true)
            monthImage.setImageResource(R.drawable.noise_select_icon)
        }
    }
}
