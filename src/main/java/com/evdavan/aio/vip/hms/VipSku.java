package com.evdavan.aio.vip.hms;

import com.evdavan.aio.vip.RemoteConfigManager;

/**
 * The products the paywalls sell: the product id, its product type and the price its name and
 * the screens' fallback texts give (used while the store has not answered with a price). Ids
 * that RemoteConfigManager knows are taken from it; the others follow the same pattern.
 */
public enum VipSku {
    SKU_29_99(RemoteConfigManager.SKU_YEAR_29_99, ProductType.SUBS, 29.99f),
    SKU_9_99(RemoteConfigManager.SKU_MONTH_9_99, ProductType.SUBS, 9.99f),
    SKU_4_99(RemoteConfigManager.SKU_WEEK_4_99, ProductType.SUBS, 4.99f),
    SKU_19_99(RemoteConfigManager.SKU_YEAR_19_99, ProductType.SUBS, 19.99f),
    SKU_119_99(RemoteConfigManager.SKU_YEAR_119_99, ProductType.SUBS, 119.99f),
    SKU_14_99("month_14.99_country_0401", ProductType.SUBS, 14.99f),
    SKU_SM_LIFETIME(RemoteConfigManager.SKU_LIFETIME_29_99, ProductType.NON_CONSUMABLE, 29.99f),
    SKU_NEW_YEAR("year_29.99_new_user", ProductType.SUBS, 29.99f),
    SKU_NEW_MONTH("month_9.99_new_user", ProductType.SUBS, 9.99f),
    SKU_EXPERIENCE("year_experience_24.46", ProductType.SUBS, 24.46f),
    SKU_WEEK_EXPERIENCE(RemoteConfigManager.SKU_WEEK_EXPERIENCE_2_99, ProductType.SUBS, 2.99f),
    SKU_SM_CHALLENGE("sm_challenge", ProductType.NON_CONSUMABLE, 29.99f);

    private final String productId;
    private final ProductType productType;
    private final float defaultPrice;

    VipSku(String productId, ProductType productType, float defaultPrice) {
        this.productId = productId;
        this.productType = productType;
        this.defaultPrice = defaultPrice;
    }

    public String getProductId() {
        return productId;
    }

    /**
     * The HMS price type number of the product (see ProductType).
     */
    public int getType() {
        return productType.getType();
    }

    public float getDefaultPrice() {
        return defaultPrice;
    }
}
