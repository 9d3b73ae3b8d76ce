/*
 * Runs a subscription paywall whose layout and products depend on the "week" intent extra.
 * initViews binds the views, fills the price texts from VipPriceHelper and highlights the current
 * plan. It runs again from onVipChanged, so `type` keeps the chosen plan across that refresh. Taps
 * on a plan row set `type`, and a tap on the buy button maps `type` and `week` to a VipSku and
 * starts billing. Close and back both go through backRetain, and a VipClose event ends the page.
 */
package com.evdavan.aio.vip

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import com.evdavan.aio.R
import com.evdavan.aio.activity.RetainVipActivity
import com.evdavan.aio.bean.VipClose
import com.evdavan.aio.vip.hms.VipSku
import com.evdavan.aio.vip.hms.VipPriceHelper
import com.evdavan.view.RippleBackground
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import util.analytics.FirebaseEventUtil
import util.ui.PreferenceUtil

class RecommendWeekActivity : CommonVipActivity() {
    lateinit var year: LinearLayoutCompat
    lateinit var month: LinearLayoutCompat

    lateinit var yearImage: ImageView
    lateinit var monthImage: ImageView

    lateinit var yearPrice: TextView
    lateinit var yearMonthPrice: TextView
    lateinit var monthPrice: TextView
    lateinit var buyContainer: RippleBackground

    /**
     * Plan choice where 0 is the year row and 1 is the month row. onBuyClick reads it to pick the
     * SKU.
     */
    var type = 0
    /**
     * Layout variant read from the intent. The value 0 hides the month row and sells SKU_4_99
     * through the year row.
     */
    private var week = 0
    /**
     * Product returned by getProductSku; onBuyClick overwrites it before billing starts.
     */
    var sku = VipSku.SKU_29_99

    // Shows the retain offer once for the old-week variant, otherwise closes the page
    private fun backRetain() {
        // The retain page opens only while the preference is false and the variant is 0. This
        // branch does not call finish, so this page stays open underneath.
        if (!PreferenceUtil.getBooleanPref("retain_week_key", false) && week == 0) {
            val intent = Intent(this, RetainVipActivity::class.java)
            intent.putExtra("week", 1)
            startActivity(intent)
        } else {
            // The week 1 variant opens the main screen before finishing; the week 0 variant only
            // closes.
            if (week == 1) {
                openMainActivity()
            }
            finish()
        }
    }

    private fun onCloseClick(view: View) = backRetain()

    private fun onRestoreClick(view: View) = restorePurchases()

    private fun onYearClick(view: View) {
        type = 0
        selectPay(0)
    }

    private fun onMonthClick(view: View) {
        type = 1
        selectPay(1)
    }

    private fun initViews() {
        // When the extra is missing, the value defaults to 1, which is the two-plan layout.
        week = intent.getIntExtra("week", 1)
        year = findViewById<LinearLayoutCompat>(R.id.year)!!
        month = findViewById<LinearLayoutCompat>(R.id.month)!!

        yearImage = findViewById<ImageView>(R.id.year_image)!!
        monthImage = findViewById<ImageView>(R.id.month_image)!!

        yearPrice = findViewById<TextView>(R.id.year_price)!!
        yearMonthPrice = findViewById<TextView>(R.id.year_month_price)!!
        monthPrice = findViewById<TextView>(R.id.month_price)!!
        findViewById<View>(R.id.close_image)!!.setOnClickListener{ onCloseClick(it) }
        findViewById<View>(R.id.restore_text)!!.setOnClickListener{ onRestoreClick(it) }

        // This must come after the lookups above, because selectPay touches the lateinit views and
        // would throw if they were unassigned.
        selectPay(type)
        year.setOnClickListener{ onYearClick(it) }
        month.setOnClickListener{ onMonthClick(it) }

        val yearSkuText = getString(R.string.vip_sku_year)
        val monthSkuText = getString(R.string.vip_sku_month)
        val weekSkuText = getString(R.string.vip_sku_week)
        // For example, with week 0 the year row shows the SKU_4_99 price with the week label,
        // falling back to "$4.99", and the month row is removed.
        if (week == 0) {
            month.visibility = View.GONE
            yearPrice.text = VipPriceHelper.formatter.formatPrice(VipSku.SKU_4_99.productId, weekSkuText, "$4.99")
            soundName = "pro_old_week"
            yearMonthPrice.visibility = View.GONE
        } else {
            monthPrice.text = VipPriceHelper.formatter.formatPrice(VipSku.SKU_9_99.productId, monthSkuText, "$9.99")
            // The yearly product is shown twice: here with the month label and fallback "$2.49",
            // and on the next line with the year label and fallback "$29.99".
            yearPrice.text = VipPriceHelper.formatter.formatPrice(VipSku.SKU_29_99.productId, monthSkuText, "$2.49")
            yearMonthPrice.text = VipPriceHelper.formatter.formatPrice(VipSku.SKU_29_99.productId, yearSkuText, "$29.99")
            soundName = "guide_newuser_test12"
        }

        findViewById<TextView>(R.id.subs_text)!!.let { VipPriceHelper.formatter.setSubscriptionText(context, it)  }
    }

    // Highlights the chosen plan: 0 = year, anything else = month
    private fun selectPay(type: Int) {
        // Both rows are reset first so that exactly one stays highlighted after each call.
        year.isSelected = false
        month.isSelected = false
        yearImage.setImageResource(R.drawable.radio_week_button_off)
        monthImage.setImageResource(R.drawable.radio_week_button_off)
        yearPrice.setTextColor(getResources().getColor(R.color.nqa_primary));
        monthPrice.setTextColor(getResources().getColor(R.color.nqa_primary));
        if (type == 0) {
            year.isSelected = true
            yearImage.setImageResource(R.drawable.permanent_week_select_icon)
            yearPrice.setTextColor(Color.parseColor("#FF2272"));
        } else {
            month.isSelected = true
            monthImage.setImageResource(R.drawable.permanent_week_select_icon)
            monthPrice.setTextColor(Color.parseColor("#FF2272"));
        }
    }

    // Product details arrived, so the price texts are rebuilt
    override fun onVipChanged() = initViews()

    /**
     * Only the week 1 variant leaves the page after a purchase; for week 0 this does nothing.
     */
    override fun onPurchaseFinished() {
        if (week == 1) {
            SecondVipActivity.setActivityShowed(context, true)
            openMainActivity()
            finish()
        }
    }

    override fun onBackPressed() = backRetain()

    override fun getContentViewLayoutRes(): Int = R.layout.activity_recommend_week

    private fun onBuyClick(view: View) {
        FirebaseEventUtil.sendSimpleEvent(context, "sm_recommend_week_buy_click")
        // Worked cases: type 0 with week 1 gives SKU_29_99, type 0 with week 0 gives SKU_4_99, and
        // type 1 gives SKU_9_99.
        sku = if (type == 0) {
            if (week == 1) VipSku.SKU_29_99 else VipSku.SKU_4_99
        } else {
            VipSku.SKU_9_99
        }
        launchDefaultBillingFlow(sku)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initViews()
        // The buy button is bound after initViews, and onDestroy relies on this field being set to
        // stop the animation.
        buyContainer = findViewById(R.id.buy_container)!!
        buyContainer.setOnClickListener{ onBuyClick(it) }
        buyContainer.startAnimations()
    }

    override fun onDestroy() {
        super.onDestroy()
        buyContainer.stopAnimations()
    }

    override fun getProductSku(): VipSku = sku

    /**
     * Closes this page whenever a VipClose event is delivered; it is handled on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(vipClose: VipClose) = finish()
}
