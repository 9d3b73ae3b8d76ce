/*
 * Hosts a BridgeWebView that loads the "url" extra, with a user agent extended by the app's
 * marker, its version and an optional flatTop tag. Page scripts reach the activity through the
 * "jsBridge" handler: each message is JSON with "cmd" and "data", and handleJsMessage dispatches
 * it to sharing, analytics, closing, price lookup, status-bar styling, purchase, hiding the
 * loading overlay, opening a URL or composing an email. Purchases go through the inherited
 * launchDefaultBillingFlow, and sendPrice answers through the bridge callback. Back steps through
 * web history first, and WebView timers follow the activity's pause and resume.
 */
package com.evdavan.aio.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.android.billingclient.api.ProductDetails;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.google.gson.JsonObject;
import com.evdavan.aio.R;
import com.evdavan.aio.vip.CommonVipActivity;
import com.evdavan.aio.vip.RemoteConfigManager;
import com.evdavan.aio.vip.hms.VipSku;

import org.json.JSONObject;

import util.FeedbackHelper;
import util.FlatTopUtils;
import util.TimeUtils;
import util.analytics.FirebaseEventUtil;
import util.navigation.ContextUtil;

public class WebViewActivity extends CommonVipActivity {
    private BridgeWebView webView;

    private RelativeLayout progressContainer;
    /**
     * getProductSku always returns this SKU_29_99 default, because startPurchase bills a separate
     * local value and does not assign this field.
     */
    VipSku sku = VipSku.SKU_29_99;
    /**
     * Replaced in onCreate by the "url" extra, which is null if the extra is missing.
     */
    String url = "";

    /**
     * The page's "src" value becomes soundName. valueOf needs the exact enum constant name; any
     * other string throws IllegalArgumentException, which handleJsMessage catches.
     */
    private void startPurchase(String skuString, String activityFrom) {
        this.soundName = activityFrom;
        VipSku vipSku = VipSku.valueOf(skuString);
        this.launchDefaultBillingFlow(vipSku);
    }

    private void onCloseClick(View view) {
        finish();
    }

    /**
     * Every command, even "close" and "complete", requires a "data" object; a missing field or bad
     * JSON throws and is only printed, so the message is dropped. Unknown commands are ignored.
     */
    private void handleJsMessage(String jsonStr, CallBackFunction function) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            String cmd = json.getString("cmd");
            JSONObject data = json.getJSONObject("data");
            switch (cmd) {
                case "share":
                    String title = data.getString("title");
                    // This local url shadows the field and only builds the share text.
                    String url = data.getString("url");
                    String text = title + " " + url;
                    AboutActivity.shareText(getContext(), title, text);
                    break;
                case "event":
                    String event = data.getString("event");
                    FirebaseEventUtil.sendSimpleEvent(getContext(), event);
                    break;
                case "close":
                    finish();
                    break;
                case "price":
                    String sku = data.getString("sku");
                    // "price" is the only command that replies through function; the others never
                    // call it.
                    sendPrice(sku, function);
                    break;
                case "statusbar":
                    // The light-status-bar flag exists only from API 23 (M), so older devices skip
                    // this command.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int type = data.getInt("type");
                        View decorView = getWindow().getDecorView();
                        if (decorView != null) {
                            int vis = decorView.getSystemUiVisibility();
                            // The light flag draws dark icons; type 1 clears it and any other type
                            // sets it, while the bitwise update leaves the other visibility flags
                            // as they were.
                            if (type == 1) {
                                // 亮色
                                vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                            } else {
                                // 深色
                                vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                            }
                            decorView.setSystemUiVisibility(vis);
                        }
                    }
                    break;
                case "buy":
                    String skuString = data.getString("sku");
                    String activityFrom = data.getString("src");
                    this.startPurchase(skuString, activityFrom);
                    break;
                case "complete":
                    // Lets the page hide the overlay before loading reaches 100.
                    progressContainer.setVisibility(View.GONE);
                    break;
                case "webview":
                    String url1 = data.getString("url");
                    ContextUtil.openUrl(getContext(), url1);
                    break;
                case "email":
                    String email = getString(R.string.more_feedback_email_address);
                    String subject = "7-day premium for free";
                    // The body is filled with device details from FeedbackHelper and addressed to
                    // the app's feedback string resource.
                    String body = FeedbackHelper.buildFreeDeviceInfo(this);
                    ContextUtil.sendEmail(getContext(), email, subject, body);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replies with JSON. When skuDetailsMap has the product, the reply holds currentPrice
     * (formatted), currentUnit (currency code) and currentNumber, with "29.99" passed as the
     * default. Otherwise it is just {"currentPrice":""}, which lets the page detect an unknown
     * SKU.
     */
    private void sendPrice(String sku, CallBackFunction function) {
        ProductDetails m = RemoteConfigManager.getInstance().skuDetailsMap.get(sku);
        JsonObject jsObj = new JsonObject();
        if (null != m) {
            jsObj.addProperty("currentPrice", RemoteConfigManager.getPriceInfo(m).getFormattedPrice());
            jsObj.addProperty("currentUnit", RemoteConfigManager.getPriceInfo(m).getCurrencyCode());
            jsObj.addProperty("currentNumber", RemoteConfigManager.getInstance().getFormattedPrice(sku, "29.99"));
        } else {
            jsObj.addProperty("currentPrice", "");
        }
        function.onCallBack(jsObj.toString());
    }

    @Override
    protected String getTag() {
        return WebViewActivity.class.getName();
    }

    @Override
    protected int getContentViewLayoutRes() {
        return R.layout.activity_web_view;
    }

    @Override
    protected VipSku getProductSku() {
        return sku;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts with dark status-bar icons and content laid out behind the status bar; the
        // "statusbar" command can change the icons later.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        findViewById(R.id.close).setOnClickListener(v -> {
            onCloseClick(v);
        });
        progressContainer = (RelativeLayout) findViewById(R.id.progress_container);

        webView = (BridgeWebView) findViewById(R.id.web);
        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        WebSettings webSetting = webView.getSettings();
        String userAgent = webSetting.getUserAgentString();
        String isFlatTop = FlatTopUtils.isFlatTop(this) ? "/flatTop" : "";
        // replace removes every 'v' character from the version name; the result is "<default
        // agent>/EvdaVan/<version>", plus "/flatTop" when FlatTopUtils reports it.
        userAgent = userAgent + "/EvdaVan/" + TimeUtils.getVersionName(getContext()).replace("v", "") + isFlatTop;
        webSetting.setUserAgentString(userAgent);
        // Pinch zoom is off, so the zoom-controls setting below has no visible effect.
        webSetting.setSupportZoom(false);
        webSetting.setDisplayZoomControls(true);
        webSetting.setLoadsImagesAutomatically(true);
        webSetting.setDomStorageEnabled(true);

        //设置WebChromeClient类
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The overlay hides at full progress, or earlier if the page sends "complete".
                if (newProgress == 100) {
                    progressContainer.setVisibility(View.GONE);
                }
                super.onProgressChanged(view, newProgress);
            }
        });

        // Registered before loadUrl, so messages from the page's first scripts find the handler.
        webView.registerHandler("jsBridge", (jsonStr, function) -> {
            handleJsMessage(jsonStr, function);
        });

        webView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the WebView when the activity is destroyed.
        webView.destroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps back through web history while there is any, and only then leaves the
        // activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
        // pauseTimers is process-wide and pauses JavaScript timers in all WebViews; onResume
        // restarts them.
        webView.pauseTimers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.resumeTimers();
        webView.onResume();
    }
}
