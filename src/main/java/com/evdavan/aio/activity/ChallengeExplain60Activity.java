/*
 * Layout-only CommonVipActivity screen whose getProductSku reports SKU_29_99; all other behaviour
 * comes from the base class.
 */
package com.evdavan.aio.activity;

import com.evdavan.aio.R;
import com.evdavan.aio.vip.CommonVipActivity;
import com.evdavan.aio.vip.hms.VipSku;

 public class ChallengeExplain60Activity extends CommonVipActivity {
  VipSku sku = VipSku.SKU_29_99;

  @Override
  protected VipSku getProductSku() {
   return sku;
  }

  @Override
  protected int getContentViewLayoutRes() {
   return R.layout.activity_challenge_explain60;
  }

 }
