package com.evdavan.aio.vip.hms

import android.app.Activity

/**
 * Start of the Huawei IAP side at launch: asks for the subscription and lifetime products, so the
 * paywalls can show the store's prices (VipPriceHelper falls back to the fixed ones while none
 * is known).
 */
object HmsInit {
    fun init(activity: Activity) {
        VipPriceHelper.queryProductInfos(activity, ProductType.SUBS, null)
        VipPriceHelper.queryProductInfos(activity, ProductType.NON_CONSUMABLE, null)
    }
}
