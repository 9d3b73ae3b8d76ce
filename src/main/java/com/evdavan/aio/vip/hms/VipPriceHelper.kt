package com.evdavan.aio.vip.hms

import android.app.Activity
import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.os.Message
import android.widget.TextView
import com.evdavan.aio.R
import com.huawei.hms.iap.entity.ProductInfo
import java.util.Currency
import java.util.Locale

/**
 * Huawei IAP billing and the paywalls' price texts.
 *
 * Huawei IAP is not served to this build (no IAP client library and no HMS Core to bind to), so
 * the IAP environment is never ready: product queries obtain no product, no purchase flow starts,
 * and purchase queries and restores find nothing bought. Nothing here grants VIP. While no product
 * is known, every price text is the fallback its caller passes, and percentages come from the
 * prices in VipSku.
 */
class VipPriceHelper {

    companion object {
        /** The request code the purchase flow's result comes back with. */
        const val REQUEST_CODE_BUY = 28194

        /** HMS order status codes handed to handleActivityResult's callback. */
        const val ORDER_STATE_SUCCESS = 0
        const val ORDER_STATE_CANCEL = 60000

        const val SUCCESS_KEY = "OnSuccessListener"
        const val FAILURE_KEY = "OnFailureListener"

        @JvmField
        val formatter: Companion = this

        private val productInfos: MutableMap<String, ProductInfo> = HashMap()

        /** Products obtained from the store, by product id. */
        fun getProductInfos(): MutableMap<String, ProductInfo> = productInfos

        /** Whether the Huawei IAP environment (HMS Core with IAP, signed-in country) is there. */
        private fun isEnvReady(activity: Activity): Boolean = false

        /**
         * Asks the store for the products of this type and keeps them in getProductInfos. The
         * callback gets whether products were obtained.
         */
        fun queryProductInfos(activity: Activity, type: ProductType, callback: ((Boolean) -> Unit)?) {
            if (!isEnvReady(activity)) {
                callback?.invoke(false)
                return
            }
            callback?.invoke(productInfos.values.isNotEmpty())
        }

        /**
         * Asks the store for the owned purchases of this type. The callback gets SUCCESS_KEY when
         * a valid purchase is owned, FAILURE_KEY otherwise.
         */
        fun queryPurchases(activity: Activity, type: ProductType, callback: ((String) -> Unit)?) {
            val owned = isEnvReady(activity) && ownedPurchase(type) != null
            callback?.invoke(if (owned) SUCCESS_KEY else FAILURE_KEY)
        }

        /** No purchase is ever owned where the store cannot be reached. */
        private fun ownedPurchase(type: ProductType): String? = null

        /**
         * Starts the store's purchase flow for a product (its result comes back to the activity
         * with REQUEST_CODE_BUY). The callback gets a Message whose obj is the flow's intent when
         * it started, null when it could not start.
         */
        fun launchBillingFlow(activity: Activity, productId: String, type: Int, callback: ((Message) -> Any?)?) {
            val msg = Message.obtain()
            msg.obj = null
            if (isEnvReady(activity) && productInfos.containsKey(productId)) {
                msg.obj = productId
            }
            callback?.invoke(msg)
        }

        /**
         * Looks for an owned subscription or lifetime purchase. The callback gets a Message whose
         * obj is the purchase found, null when none is.
         */
        fun restorePurchases(activity: Activity, callback: ((Message) -> Any?)?) {
            val msg = Message.obtain()
            msg.obj = if (isEnvReady(activity)) ownedPurchase(ProductType.SUBS) ?: ownedPurchase(ProductType.NON_CONSUMABLE) else null
            callback?.invoke(msg)
        }

        /**
         * Reads the purchase flow's result (REQUEST_CODE_BUY) and hands its order status code to
         * the callback: ORDER_STATE_SUCCESS for a paid order, ORDER_STATE_CANCEL otherwise (a
         * closed flow or a result that holds no purchase).
         */
        fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?, callback: ((Int) -> Any?)?) {
            if (requestCode != REQUEST_CODE_BUY) {
                return
            }
            val paid = resultCode == RESULT_OK && data != null && isEnvReady(activity) && ownedPurchase(ProductType.SUBS) != null
            callback?.invoke(if (paid) ORDER_STATE_SUCCESS else ORDER_STATE_CANCEL)
        }

        /** The store's price of a product (else the fallback) followed by the period text. */
        fun formatPrice(productId: String, period: String, defaultPrice: String): String {
            val info = productInfos[productId] ?: return defaultPrice + period
            return info.price + period
        }

        /**
         * The store's price of a product multiplied by factor (1/12 gives a year's price per
         * month), else the fallback, followed by the period text.
         */
        fun formatAveragePrice(productId: String, period: String, factor: Float, defaultPrice: String): String {
            val info = productInfos[productId] ?: return defaultPrice + period
            return formatAmount(info.microsPrice / 1_000_000.0 * factor, info.currency) + period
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

        private fun priceOf(sku: VipSku): Double {
            val info = productInfos[sku.productId] ?: return sku.defaultPrice.toDouble()
            return info.microsPrice / 1_000_000.0
        }

        private fun formatAmount(amount: Double, currencyCode: String?): String {
            val symbol = try {
                Currency.getInstance(currencyCode).getSymbol(Locale.getDefault())
            } catch (e: Exception) {
                currencyCode ?: ""
            }
            return symbol + String.format(Locale.US, "%.2f", amount)
        }
    }
}
