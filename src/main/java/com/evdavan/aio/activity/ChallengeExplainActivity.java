/*
 * CommonVipActivity screen that supplies its layout and reports SKU_SM_CHALLENGE from
 * getProductSku, and holds the same informationKey value as ChallengeExplain90Activity.
 */
package com.evdavan.aio.activity;

import com.evdavan.aio.R;
import com.evdavan.aio.vip.CommonVipActivity;
import com.evdavan.aio.vip.hms.VipSku;

public class ChallengeExplainActivity extends CommonVipActivity {

    public static String informationKey = "challenge_information";

    VipSku sku = VipSku.SKU_SM_CHALLENGE;

    @Override
    protected VipSku getProductSku() {
        return sku;
    }

    @Override
    protected int getContentViewLayoutRes() {
        return R.layout.activity_challenge_explain;
    }

}
