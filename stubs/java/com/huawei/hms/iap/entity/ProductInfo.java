// Plain stand-in of HMS IAP com.huawei.hms.iap.entity.ProductInfo for this build: used only as a type; no product is ever found.
package com.huawei.hms.iap.entity;

public class ProductInfo {
}
