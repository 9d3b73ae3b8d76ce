package com.evdavan.aio.vip.hms

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Message
import android.widget.TextView
import com.evdavan.aio.R
import com.huawei.hms.iap.entity.ProductInfo

/**
 * Huawei IAP billing and the paywalls' price texts.
 *
 * Huawei IAP is not served to this build (no IAP client library and no HMS Core to bind to), so
 * this is its failing stand-in: product queries obtain no product, no purchase flow starts, and
 * purchase queries and restores find nothing bought. Nothing here grants VIP. With no product
 * known, every price text is the fallback its caller passes, and percentages come from the prices
 * in VipSku.
 */
class VipPriceHelper {

    companion object {
        /** The request code the purchase flow's result comes back with. */
        const val REQUEST_CODE_BUY = 28194

        /** HMS order status code for a closed or failed flow (0 would be a paid order). */
        const val ORDER_STATE_CANCEL = 60000

        /** What queryPurchases answers when nothing valid is owned ("OnSuccessListener" when one is). */
        const val FAILURE_KEY = "OnFailureListener"

        @JvmField
        val formatter: Companion = this

        private val productInfos: MutableMap<String, ProductInfo> = HashMap()

        /** Products obtained from the store, by product id: none is obtained here. */
        fun getProductInfos(): MutableMap<String, ProductInfo> = productInfos

        /**
         * Asks the store for the products of this type. The callback gets whether products were
         * obtained: false, the store cannot be reached.
         */
        fun queryProductInfos(activity: Activity, type: ProductType, callback: ((Boolean) -> Unit)?) {
            callback?.invoke(false)
        }

        /**
         * Asks the store for the owned purchases of this type. The callback gets SUCCESS_KEY when
         * a valid purchase is owned, else FAILURE_KEY: here always FAILURE_KEY.
         */
        fun queryPurchases(activity: Activity, type: ProductType, callback: ((String) -> Unit)?) {
            callback?.invoke(FAILURE_KEY)
        }

        /**
         * Starts the store's purchase flow for a product. The callback gets a Message whose obj is
         * the started flow, null when none could start: here always null.
         */
        fun launchBillingFlow(activity: Activity, productId: String, type: Int, callback: ((Message) -> Any?)?) {
            val msg = Message.obtain()
            msg.obj = null
            callback?.invoke(msg)
        }

        /**
         * Looks for an owned subscription or lifetime purchase. The callback gets a Message whose
         * obj is the purchase found, null when none is: here always null.
         */
        fun restorePurchases(activity: Activity, callback: ((Message) -> Any?)?) {
            val msg = Message.obtain()
            msg.obj = null
            callback?.invoke(msg)
        }

        /**
         * Reads a purchase flow's result (REQUEST_CODE_BUY) and hands its order status code to the
         * callback. No flow is started here, so no result holds a paid order: ORDER_STATE_CANCEL.
         */
        fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?, callback: ((Int) -> Any?)?) {
            if (requestCode != REQUEST_CODE_BUY) {
                return
            }
            callback?.invoke(ORDER_STATE_CANCEL)
        }

        /**
         * A product's price followed by the period text. The stand-in ProductInfo carries no
         * price, so it is the caller's fallback.
         */
        fun formatPrice(productId: String, period: String, defaultPrice: String): String {
            return defaultPrice + period
        }

        /**
         * A product's price multiplied by factor (1/12 gives a year's price per month) followed by
         * the period text: the caller's fallback, which is already that figure.
         */
        fun formatAveragePrice(productId: String, period: String, factor: Float, defaultPrice: String): String {
            return defaultPrice + period
        }

        /** How much less the first plan costs than the second over a year, e.g. "75%". */
        fun getSavingPercent(sku: VipSku, other: VipSku): String {
            val price = priceOf(sku)
            val otherPrice = priceOf(other)
            val perYear = if (other.productId.startsWith("week")) otherPrice * 52
                else if (other.productId.startsWith("month")) otherPrice * 12 else otherPrice
            if (perYear <= 0.0) {
                return "0%"
            }
            val percent = Math.round((1 - price / perYear) * 100).coerceIn(0, 100)
            return "$percent%"
        }

        fun setPriceText(textView: TextView, productId: String, period: String, defaultPrice: String) {
            textView.text = formatPrice(productId, period, defaultPrice)
        }

        fun setAveragePriceText(textView: TextView, productId: String, period: String, factor: Float, defaultPrice: String) {
            textView.text = formatAveragePrice(productId, period, factor, defaultPrice)
        }

        /** The subscription terms under each paywall, with the yearly and the monthly price. */
        fun setSubscriptionText(context: Context, textView: TextView) {
            val year = formatPrice(VipSku.SKU_29_99.productId, context.getString(R.string.vip_sku_year), "$29.99")
            val month = formatPrice(VipSku.SKU_9_99.productId, context.getString(R.string.vip_sku_month), "$9.99")
            textView.text = context.getString(R.string.vip_subs_text, year, month)
        }

        private fun priceOf(sku: VipSku): Double = sku.defaultPrice.toDouble()
    }
}
