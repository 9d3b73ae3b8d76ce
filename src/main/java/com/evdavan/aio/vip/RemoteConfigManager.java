/*
 * Keeps a single Google Play Billing client and the product details it loads, and turns those
 * details into display strings such as prices, savings percentages and discounted prices. Callers
 * run init and then startConnection. A successful connection queries both product id lists, and
 * each response fills skuDetailsMap, which every price getter reads, falling back to the caller's
 * default until an entry exists. Purchase updates and purchase queries fan out to the registered
 * PurchaseListener list, and new purchases are acknowledged. uploadPurchases sends purchase tokens
 * to the server and posts an EventBus event when the server reports success.
 */
package com.evdavan.aio.vip;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evdavan.aio.App;
import com.evdavan.aio.bean.Result;
import com.evdavan.aio.network.RetrofitClient;
import com.evdavan.aio.viewmodel.SleepViewModel;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.android.schedulers.AndroidSchedulers;
import util.DeviceIdUtils;
import util.PreferenceKeys;
import util.navigation.ContextUtil;
import util.analytics.FirebaseEventUtil;
import util.ui.PreferenceUtil;

public class RemoteConfigManager {
    public static String TAG = "VipRecovery";

    /**
     * The holder class is loaded only on the first getInstance call, so the instance is created
     * lazily, and JVM class initialisation makes that creation happen once even with concurrent
     * callers.
     */
    private static final class SingletonHolder {
        static final RemoteConfigManager INSTANCE = new RemoteConfigManager();
    }

    /**
     * Private, so getInstance is the only way in. It fills the two id lists that startConnection
     * queries: 14 subscription ids and 4 one-time ids. The list field initialisers run before this
     * body even though they are declared further down.
     */
    private RemoteConfigManager() {
        subsSkuList.add(SKU_WEEK_4_99);
        subsSkuList.add(SKU_MONTH_9_99);
        subsSkuList.add(SKU_CHRISTMAS_12_99);
        subsSkuList.add(SKU_YEARLY_16_99);
        subsSkuList.add(SKU_YEAR_19_99);
        subsSkuList.add(SKU_YEARLY_20_99);
        subsSkuList.add(SKU_CHRISTMAS_24_99);
        subsSkuList.add(SKU_YEAR_29_99);
        subsSkuList.add(SKU_YEAR_119_99);
        subsSkuList.add(SKU_YEARLY_TRIAL_29_99);
        subsSkuList.add(SKU_GIFT_CODE);
        subsSkuList.add(SKU_WEEK_EXPERIENCE_2_99);
        subsSkuList.add(SKU_CHRISTMAS_19_99);
        subsSkuList.add(SKU_MONTHLY_V106);
        inAppSkuList.add(SKU_2YEAR);
        inAppSkuList.add(SKU_HOLIDAY_2YEAR);
        inAppSkuList.add(SKU_2YEAR_39_99);
        inAppSkuList.add(SKU_LIFETIME_29_99);
    }

    public static RemoteConfigManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The first fourteen ids go to the subscription list in the constructor and the last four go
     * to the one-time list, and each list is queried under its own product type.
     */
    public static final String SKU_WEEK_4_99 = "week_4.99_country_0401";
    public static final String SKU_MONTH_9_99 = "month_9.99_country_0401";
    public static final String SKU_CHRISTMAS_12_99 = "christmas_12.99";
    public static final String SKU_YEARLY_16_99 = "yearly_v153_worldsleep_20210309_16.99";
    public static final String SKU_YEAR_19_99 = "year_19.99_ctybased_0401";
    public static final String SKU_YEARLY_20_99 = "yearly_v118_20.99_20200224";
    public static final String SKU_CHRISTMAS_24_99 = "christmas_24.99";
    public static final String SKU_YEAR_29_99 = "year_29.99_country_0401";
    public static final String SKU_YEAR_119_99 = "year_119.99_4.23";
    public static final String SKU_YEARLY_TRIAL_29_99 = "yearly_29.99_trial_0406";
    public static final String SKU_WEEK_EXPERIENCE_2_99 = "week_experience_2.99";
    public static final String SKU_GIFT_CODE = "sm_giftcode";
    public static final String SKU_CHRISTMAS_19_99 = "christmas_19.99";
    public static final String SKU_MONTHLY_V106 = "monthly_v106_20191023";
    public static final String SKU_2YEAR = "sm_2year";
    public static final String SKU_HOLIDAY_2YEAR = "sm_holiday_2year";
    public static final String SKU_2YEAR_39_99 = "sm_2year_39.99";
    public static final String SKU_LIFETIME_29_99 = "lifetime_29.99";

    /**
     * Holds the latest non-empty purchase list from onPurchasesUpdated. It is static, so every
     * caller shares it, and it is reset to null once the server answers uploadPurchases with code
     * 200.
     */
    public static List<Purchase> lastPurchases;

    /**
     * Null until init runs; isReady, querySkuDetails, startConnection and endConnection return
     * quietly while it is null.
     */
    private BillingClient billingClient;

    /**
     * Passed to the builder in init, so purchase flow results arrive at onPurchasesUpdated.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener =
            (billingResult, purchases) -> onPurchasesUpdated(billingResult, purchases);

    /**
     * Filled asynchronously by onSkuDetailsResponse and keyed by product id. The price getters and
     * processSkus read it, so they see nothing until the product query has answered.
     */
    public Map<String, ProductDetails> skuDetailsMap = new HashMap<>();
    public List<String> subsSkuList = new ArrayList<>();
    public List<String> inAppSkuList = new ArrayList<>();
    /**
     * Notified from onPurchasesUpdated and from both purchase-query callbacks, with null entries
     * skipped.
     */
    public List<PurchaseListener> listeners = new ArrayList<>();

    /**
     * Empty hooks. For each purchased product whose details are already loaded, processSkus calls
     * onSkuDetailUpdated first and then this one.
     */
    public void onSkuDetailLoaded(ProductDetails skuDetails) {
    }

    public void onSkuDetailUpdated(ProductDetails skuDetails) {
    }

    /**
     * Builds one query entry per id, all with the same product type, so subscriptions and one-time
     * products need separate calls. Without a client the request is dropped and the map stays as
     * it is.
     */
    public void querySkuDetails(List<String> subsList, String skuType) {
        List<QueryProductDetailsParams.Product> skuList = new ArrayList<>();
        for (String sku : subsList) {
            skuList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(skuType).build());
        }
        if (billingClient != null)
            billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(skuList).build(),
                    (billingResult, list) -> onSkuDetailsResponse(billingResult, list));
    }

    /**
     * A product returned again overwrites its earlier entry, so the map holds at most one entry
     * per id.
     */
    private void onSkuDetailsResponse(BillingResult billingResult, List<ProductDetails> skuDetailsList) {
        for (ProductDetails skuDetail : skuDetailsList) {
            skuDetailsMap.put(skuDetail.getProductId(), skuDetail);
            com.orhanobut.logger.Logger.e(skuDetail.toString());
        }
    }

    /**
     * Converts micros to units: 4990000 / 1000 / 1000 = 4.99, printed as "4.99" with two decimals
     * in the default locale and no currency. Returns _default when the id has no loaded details or
     * when anything throws.
     */
    public String getFormattedPrice(String sku, String _default) {
        try {
            ProductDetails skuDetail = skuDetailsMap.get(sku);
            if (skuDetail != null) {
                PriceInfo priceInfo = getPriceInfo(skuDetail);
                return String.format("%.2f", priceInfo.getPriceMicros() / 1000f / 1000f);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return _default;
    }

    /**
     * Joins the currency code, the two-decimal price and the period with no separators, so "USD",
     * "4.99" and "/week" give "USD4.99/week". When details are missing, the period is still
     * appended to _default.
     */
    public String getPriceWithPeriod(String sku, String period, String _default) {
        try {
            ProductDetails skuDetail = skuDetailsMap.get(sku);
            if (skuDetail != null) {
                String price = "";
                price += getPriceInfo(skuDetail).getCurrencyCode();
                price += String.format("%.2f", getPriceInfo(skuDetail).getPriceMicros() / 1000f / 1000f);
                price += period;
                return price;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return _default + period;
    }

    /**
     * Gives how far the first product's price is below the second's: 4990000 / 9990000 = 0.4995,
     * times 100 is 49.95, and the int cast truncates that to 49, so the result is "51%". Because
     * the fraction is dropped before subtracting, the shown saving is at or above the exact
     * figure.
     */
    public String getSavingPercent(String sku, String sku1, String _default) {
        try {
            ProductDetails skuDetail = skuDetailsMap.get(sku);
            ProductDetails skuDetail1 = skuDetailsMap.get(sku1);
            if (skuDetail != null && skuDetail1 != null) {
                int off = 100 - (int) (getPriceInfo(skuDetail).getPriceMicros() / (getPriceInfo(skuDetail1).getPriceMicros() * 1f) * 100f);
                return off + "%";
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return _default;
    }

    /**
     * Subtracts the yearly price from twelve times the weekly price, both in units. For example,
     * 4.99 * 12 = 59.88 minus 29.99 gives 29.89, returned as the weekly product's currency code, a
     * space and "29.89".
     */
    public String getYearlySavings(String weekly, String yearly, String _default) {
        try {
            ProductDetails weeklyDetail = skuDetailsMap.get(weekly);
            ProductDetails yearlyDetail = skuDetailsMap.get(yearly);
            if (weeklyDetail != null && yearlyDetail != null) {
                float wyPrice = (getPriceInfo(weeklyDetail).getPriceMicros() / 1000f / 1000f * 12 - getPriceInfo(yearlyDetail).getPriceMicros() / 1000f / 1000f);
                return getPriceInfo(weeklyDetail).getCurrencyCode() + " " + String.format("%.2f", wyPrice);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return _default;
    }

    /**
     * Uses the same arithmetic as getSavingPercent, applied to two weekly ids.
     */
    public String getWeeklySavingPercent(String weekly1, String weekly2, String _default) {
        try {
            ProductDetails skuDetail = skuDetailsMap.get(weekly1);
            ProductDetails skuDetail1 = skuDetailsMap.get(weekly2);
            if (skuDetail != null && skuDetail1 != null) {
                int off = 100 - (int) (getPriceInfo(skuDetail).getPriceMicros() / (getPriceInfo(skuDetail1).getPriceMicros() * 1f) * 100f);
                return off + "%";
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return _default;
    }

    /**
     * Compares the yearly price with twelve monthly prices: 29990000 / (9990000 * 12 = 119880000)
     * is about 0.2502. Times 100 and truncated, that is 25, so the result is "75%".
     */
    public String getYearVsMonthSaving(String yearly, String monthly, String _default) {
        try {
            ProductDetails yearlySku = skuDetailsMap.get(yearly);
            ProductDetails monthlySku = skuDetailsMap.get(monthly);
            if (monthlySku != null && yearlySku != null) {
                int off = 100 - (int) (getPriceInfo(yearlySku).getPriceMicros() / (getPriceInfo(monthlySku).getPriceMicros() * 12f) * 100f);
                return off + "%";
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return _default;
    }

    /**
     * Divides the unit price by discount, so a discount of 0.5 turns 9.99 into 19.98, for example
     * "USD19.98/month". When details are missing it falls back the same way as getPriceWithPeriod.
     */
    public String getDiscountedPrice(String sku, String period, String _default, float discount) {
        try {
            ProductDetails skuDetail = skuDetailsMap.get(sku);
            if (skuDetail != null) {
                String price = "";
                price += getPriceInfo(skuDetail).getCurrencyCode();
                price += String.format("%.2f", getPriceInfo(skuDetail).getPriceMicros() / 1000f / 1000f / discount);
                price += period;
                return price;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return _default + period;
    }

    /**
     * True only while a client exists and its connection is up. init and startConnection use it to
     * avoid rebuilding or reconnecting a live client.
     */
    public boolean isReady() {
        return billingClient != null && billingClient.isReady();
    }

    /**
     * Skips work only when the existing client is connected; a client that exists but is not
     * connected is replaced with a new one. enablePendingPurchases lets pending purchases be
     * reported, and acknowledgePurchases leaves those alone until they become PURCHASED.
     */
    public void init(Context context) {
        if (isReady())
            return;
        billingClient = BillingClient.newBuilder(context)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
    }

    /**
     * Must follow init; otherwise it returns without doing anything. The setup callback runs
     * asynchronously, so product details reach skuDetailsMap some time after this returns.
     */
    public void startConnection() {
        if (billingClient == null)
            return;
        if (isReady())
            return;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Connected: load the product details of subscriptions and one-time products.
                    querySkuDetails(subsSkuList, BillingClient.ProductType.SUBS);
                    querySkuDetails(inAppSkuList, BillingClient.ProductType.INAPP);
                }
                // Logs every setup result, failures included.
                com.orhanobut.logger.Logger.e(billingResult.toString());
            }

            // A dropped connection is not retried here; another startConnection call is needed to
            // connect again.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Duplicates are allowed, so a listener added twice is notified twice; removeListener drops
     * one occurrence per call.
     */
    public void addListener(PurchaseListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PurchaseListener listener) {
        listeners.remove(listener);
    }

    /**
     * Closes the connection but keeps the client object, so isReady turns false and the next init
     * builds a fresh client.
     */
    public void endConnection() {
        if (billingClient != null)
            billingClient.endConnection();
    }

    /**
     * Starts a two-step lookup: subscriptions first, and one-time products only if that query
     * fails or finds none (see onSubsPurchasesQueried).
     */
    public void querySubsPurchases() {
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                (billingResult, list) -> onSubsPurchasesQueried(billingResult, list));
    }

    /**
     * Reads prices from the first pricing phase of the first subscription offer, or from the
     * one-time offer for other types. If any step throws, for example because an offer is missing,
     * the returned object keeps null strings and 0 micros, so getFormattedPrice then returns
     * "0.00" rather than its default.
     */
    public static PriceInfo getPriceInfo(ProductDetails skuDetail) {
        PriceInfo priceInfo = new PriceInfo();
        try {
            if (skuDetail.getProductType().equals(BillingClient.ProductType.SUBS)) {
                ProductDetails.PricingPhase p = skuDetail.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0);
                priceInfo.setFormattedPrice(p.getFormattedPrice());
                priceInfo.setPriceMicros(p.getPriceAmountMicros());
                priceInfo.setCurrencyCode(p.getPriceCurrencyCode());
            } else {
                ProductDetails.OneTimePurchaseOfferDetails p = skuDetail.getOneTimePurchaseOfferDetails();
                priceInfo.setFormattedPrice(p.getFormattedPrice());
                priceInfo.setPriceMicros(p.getPriceAmountMicros());
                priceInfo.setCurrencyCode(p.getPriceCurrencyCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return priceInfo;
    }

    /**
     * Only an OK result with a non-empty list does anything here: the list is stored, listeners
     * are told, purchases are acknowledged and the first purchase's products go to processSkus.
     * Any other result code, user cancellation included, is sent as a Firebase event carrying the
     * code.
     */
    private void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (purchases != null && !purchases.isEmpty()) {
                lastPurchases = purchases;

                for (PurchaseListener listener : listeners) {
                    if (listener != null) {
                        listener.onPurchased(purchases);
                    }
                }
                // Listeners are told before acknowledgement is requested, so during onPurchased
                // the purchases may still be unacknowledged.
                acknowledgePurchases(purchases);
                // Only the first purchase's products reach processSkus; later purchases in the
                // same update are stored and acknowledged but not processed here.
                processSkus(purchases.get(0).getProducts());
            }
        } else {
            // Handle any other error code.
            Bundle bundle = new Bundle();
            bundle.putInt("response", billingResult.getResponseCode());
            FirebaseEventUtil.sendEvent(App.context, "PurchasePro_fail", bundle);
        }
    }

    /**
     * Ids with no loaded details are skipped silently.
     */
    public void processSkus(List<String> list) {
        for (String sku : list) {
            ProductDetails skuDetail = skuDetailsMap.get(sku);
            if (skuDetail != null) {
                onSkuDetailUpdated(skuDetail);
                onSkuDetailLoaded(skuDetail);
            }
        }
    }

    /**
     * A purchase is acknowledged only when it is PURCHASED and not yet acknowledged. Pending
     * purchases and ones already handled are left alone, so repeated updates send no repeat
     * requests.
     */
    private void acknowledgePurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            boolean shouldAcknowledge = true;
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                shouldAcknowledge = false;
            }
            if (purchase.isAcknowledged()) {
                shouldAcknowledge = false;
            }
            if (shouldAcknowledge) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                // The analytics event is sent whatever result code the acknowledgement returns.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                    FirebaseEventUtil.sendSimpleEvent(App.context, "PurchasePro_ack_ok");
                });
            }
        }
    }

    /**
     * Listeners are called on OK even when the list is empty, which tells them no purchase of
     * either kind was found.
     */
    private void onInAppPurchasesQueried(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (PurchaseListener listener : listeners) {
                if (listener != null) {
                    listener.onPurchasesQueried(purchases);
                }
            }
        }
    }

    private void onSubsPurchasesQueried(BillingResult billingResult, List<Purchase> purchases) {
        // Falls through to the one-time query both on failure and on an OK but empty list. In one
        // round, listeners get either the subscriptions or, through onInAppPurchasesQueried, the
        // one-time purchases, never both.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !purchases.isEmpty()) {
            for (PurchaseListener listener : listeners) {
                if (listener != null) {
                    listener.onPurchasesQueried(purchases);
                }
            }
        } else {
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                    (billingResult1, list) -> onInAppPurchasesQueried(billingResult1, list));
        }
    }

    /**
     * Sends each purchase's first product id and token, along with the encoded device id, the
     * version code and, when non-empty, the music argument. A null list gives an empty purchase
     * array. The request runs on the RxJava io scheduler, and its result is delivered on the main
     * thread.
     */
    @SuppressLint("CheckResult")
    public void uploadPurchases(List<Purchase> purchases, String music, PurchaseResultCallback callback) {
        JsonArray jsonArray = new JsonArray();
        for (int k = 0; purchases != null && k < purchases.size(); k++) {
            Purchase purchase = purchases.get(k);
            JsonObject o = new JsonObject();
            o.addProperty("productId", purchase.getProducts().get(0));
            o.addProperty("purchaseToken", purchase.getPurchaseToken());
            jsonArray.add(o);
        }
        JsonObject root = new JsonObject();
        root.addProperty("aid", DeviceIdUtils.getEncodedDeviceId(App.context));
        root.addProperty("ver_code", ContextUtil.getVersionCode(App.context));
        if (!TextUtils.isEmpty(music))
            root.addProperty("music", music);
        root.add("purchase", jsonArray);
        // The second argument to verifyTrade is the stored "aaid" preference, or an empty string
        // when it is absent.
        RetrofitClient.getInstance().getApiService().verifyTrade(root, PreferenceUtil.getStringPref("aaid", ""))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(
                        result -> onServerResponse(callback, result),
                        throwable -> {
                            // Any error in the request reaches the callback as -1.
                            if (callback != null)
                                callback.onResult(-1);
                        });
    }

    /**
     * Reacts only to code 200: data 1 posts PurchaseSuccessEvent, then lastPurchases is cleared
     * and the callback gets the data value. Any other code leaves lastPurchases set and never
     * calls the callback.
     */
    private void onServerResponse(PurchaseResultCallback callback, Result<Integer> result) throws Exception {
        if (result.getCode() == 200) {
            if (result.getData() == 1) {
                EventBus.getDefault().post(new RemoteConfigManager.PurchaseSuccessEvent());
            }
            lastPurchases = null;
            if (callback != null) {
                callback.onResult(result.getData());
            }
        }
    }

    /**
     * Uploads restored purchases with no callback, so the server's answer shows only through
     * PurchaseSuccessEvent and the clearing of lastPurchases. Before that, if the gaid-upload flag
     * is still false, it calls reportGaid on a new SleepViewModel. A null list throws inside the
     * try, is caught, and then uploads an empty purchase array.
     */
    public void reportRestoredPurchases(List<Purchase> purchases, String music) {
        try {
            for (Purchase purchase : purchases) {
                String sku = purchase.getProducts().get(0);
                if (!TextUtils.isEmpty(sku)) {
                    ProductDetails skuDetails = getInstance().skuDetailsMap.get(sku);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // if not upload before, try again
        if (!PreferenceUtil.getBooleanPref(PreferenceKeys.gaidUpload, false)) {
            SleepViewModel model = new SleepViewModel();
            model.reportGaid();
        }

        uploadPurchases(purchases, music, null);
    }

    /**
     * Receives the server's data value, or -1 when the request fails.
     */
    public interface PurchaseResultCallback {
        void onResult(int result);
    }

    /**
     * Returns the first subscription offer's token for subscriptions, and "" for other types or
     * when reading it throws.
     */
    private String getOfferToken(ProductDetails skuDetails) {
        try {
            String skuType = skuDetails.getProductType();
            if (skuType.equals(BillingClient.ProductType.SUBS)) {
                return skuDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
            } else {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * onPurchased gets the purchases from a completed purchase flow. onPurchasesQueried gets the
     * outcome of querySubsPurchases, which is either subscriptions or one-time purchases.
     */
    public interface PurchaseListener {
        void onPurchased(List<Purchase> purchases);

        void onPurchasesQueried(List<Purchase> purchases);
    }

    /**
     * Holds price values copied out of ProductDetails. priceMicros is in millionths of the
     * currency unit, so 4990000 means 4.99.
     */
    public static class PriceInfo {
        private String formattedPrice;
        private String currencyCode;
        private long priceMicros;

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceMicros() {
            return priceMicros;
        }

        public String getCurrencyCode() {
            return currencyCode;
        }

        public void setFormattedPrice(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public void setPriceMicros(long priceMicros) {
            this.priceMicros = priceMicros;
        }

        public void setCurrencyCode(String currencyCode) {
            this.currencyCode = currencyCode;
        }
    }

    /**
     * Empty marker posted on the default EventBus when the server confirms a purchase with data 1.
     */
    public class PurchaseSuccessEvent {
    }
}
