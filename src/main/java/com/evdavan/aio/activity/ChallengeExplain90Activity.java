/*
 * CommonVipActivity screen that supplies its layout and reports SKU_29_99 from getProductSku; it
 * also exposes a public static informationKey string for other code to read.
 */
package com.evdavan.aio.activity;

import android.widget.RelativeLayout;

import androidx.core.widget.NestedScrollView;

import com.evdavan.aio.R;
import com.evdavan.aio.vip.CommonVipActivity;
import com.evdavan.aio.vip.hms.VipSku;

public class ChallengeExplain90Activity extends CommonVipActivity {

    public static String informationKey = "challenge_information";

    VipSku sku = VipSku.SKU_29_99;

    @Override
    protected VipSku getProductSku() {
        return sku;
    }

    private RelativeLayout layout;
    private NestedScrollView scrollView;

    @Override
    protected int getContentViewLayoutRes() {
        return R.layout.activity_challenge_explain90;
    }

}
