package com.evdavan.aio.vip.hms;

/**
 * The kinds of Huawei IAP products, numbered as HMS numbers its price types: 0 consumable,
 * 1 non-consumable (lifetime), 2 subscription.
 */
public enum ProductType {
    CONSUMABLE(0),
    NON_CONSUMABLE(1),
    SUBS(2);

    private final int type;

    ProductType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
