/*
 * Supplies the Cookie header for each media URL the video cache requests. It asks the app's
 * backend for signed CloudFront cookies for that URL and keeps the result in a static map keyed by
 * URL. addHeaders reuses a stored entry only while its expiry is not earlier than the current
 * time; otherwise it calls fetchCookies, which makes a blocking network call and stores a fresh
 * entry.
 */
package com.evdavan.musicCache;

import android.content.Context;
import android.util.Base64;

import com.danikula.videocache.headers.HeaderInjector;
import com.google.gson.JsonObject;
import com.evdavan.aio.App;
import com.evdavan.aio.bean.CookiesCacheEntity;
import com.evdavan.aio.bean.Result;
import com.evdavan.aio.network.RetrofitClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import util.DeviceIdUtils;

public class UserAgentHeadersInjector implements HeaderInjector {

    public static boolean enabled = true;

    private Context context;

    /**
     * Static, so every injector instance reads and writes the same per-URL entries.
     */
    private static Map<String, CookiesCacheEntity> cookieCache = new HashMap<>();

    public UserAgentHeadersInjector(Context context) {
        this.context = context;
    }

    @Override
    public Map<String, String> addHeaders(String url) {
        // A missing entry and an entry whose expiry is already past both lead to a new fetch; only
        // a current entry is answered from the map.
        if (cookieCache.get(url) == null) {
            return fetchCookies(url);
        }
        if (cookieCache.get(url).getExpire() < System.currentTimeMillis()) {
            return fetchCookies(url);
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Cookie", cookieCache.get(url).getCookie());
        return headers;
    }

    private Map<String, String> fetchCookies(String url) {
        Map<String, String> headers = new HashMap<>();

        JsonObject jsonData = new JsonObject();
        jsonData.addProperty("aid", DeviceIdUtils.getEncodedDeviceId(App.context));
        jsonData.addProperty("song", url);
        try {
            // Synchronous call with the device id and the URL as its body. A null body or any
            // parse error ends in the catch, which leaves headers empty.
            Result<String> cookies = (Result<String>) RetrofitClient.getInstance().getApiService().getLullabyUrl(jsonData).execute().body();
            // On any code other than 200 nothing is cached and an empty map is returned.
            if (cookies.getCode() == 200) {
                // The data field is Base64 text that decodes to a JSON object holding the three
                // CloudFront values, which are joined here into one Cookie string.
                String c = new String(Base64.decode(cookies.getData().getBytes(), Base64.DEFAULT));
                String cookie = "CloudFront-Key-Pair-Id=" + new JSONObject(c).getString("CloudFront-Key-Pair-Id") + "; CloudFront-Policy=" + new JSONObject(c).getString("CloudFront-Policy") + "; CloudFront-Signature=" + new JSONObject(c).getString("CloudFront-Signature") + "; ";
                headers.put("Cookie", "CloudFront-Key-Pair-Id=" + new JSONObject(c).getString("CloudFront-Key-Pair-Id") + "; CloudFront-Policy=" + new JSONObject(c).getString("CloudFront-Policy") + "; CloudFront-Signature=" + new JSONObject(c).getString("CloudFront-Signature") + "; ");
                CookiesCacheEntity cacheEntity = new CookiesCacheEntity();
                cacheEntity.setCookie(cookie);
                // Records the fetch time as the expiry that addHeaders compares with the clock.
                cacheEntity.setExpire(System.currentTimeMillis());
                cookieCache.put(url, cacheEntity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return headers;
    }
}
