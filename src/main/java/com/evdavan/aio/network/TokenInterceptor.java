/*
 * Sits in the OkHttp chain after the header interceptor and watches replies for a JSON "code" of
 * 401. Requests that carry a getToken header, meaning initToken, pass straight through. Other
 * requests record any "stamp" header with TimeSync and have their reply body read from a copy,
 * leaving it intact. On a 401 reply the token is renewed synchronously through initToken and
 * stored, then the request is sent once more with the new token. retryCount is shared by all
 * requests through this interceptor and limits the failed renewals in a row.
 */
package com.evdavan.aio.network;

import android.os.Build;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;

import com.google.gson.JsonObject;
import com.evdavan.aio.App;
import com.evdavan.aio.bean.TokenEntity;

import okhttp3.Request;
import okhttp3.ResponseBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;

import okio.Buffer;
import okio.BufferedSource;

import java.io.IOException;
import java.nio.charset.Charset;

import org.json.JSONObject;

import retrofit2.Response;

import util.DeviceIdUtils;
import util.PreferenceKeys;
import util.TimeSync;
import util.navigation.ContextUtil;
import util.TimeZoneUtil;
import util.ui.PreferenceUtil;

/**
 * token请求拦截，抽离出去，生命周期跟随Okhttp的生命周期
 */
public class TokenInterceptor implements Interceptor {
    /**
     * Counts renewal attempts since the last reset; volatile because requests on many threads read
     * and write it.
     */
    private volatile int retryCount = 0;

    @Override
    public okhttp3.Response intercept(Chain chain) throws IOException {
        String tag = chain.request().header("getToken");
        // Without this bypass, the initToken call made below could itself enter renewal.
        if (!TextUtils.isEmpty(tag)) {
            return chain.proceed(chain.request());
        }
        Request request = chain.request();
        okhttp3.Response resp = chain.proceed(request);

        String stamp = resp.header("stamp");
        // The server time is recorded from every reply that has a stamp header, before the body is
        // examined, so 401 replies count too.
        if (!TextUtils.isEmpty(stamp)) {
            TimeSync.setBaseTime(stamp);
        }

        try {
            ResponseBody resbody = resp.body();
            BufferedSource source = resbody.source();
            // Loads the whole body into the source's buffer; reading a clone later leaves those
            // bytes for Retrofit to parse.
            source.request(Long.MAX_VALUE); // Buffer the entire body.
            Buffer buffer = source.getBuffer();
            //获取content的编码
            Charset charset = Charset.forName("UTF-8");
            MediaType contentType = resbody.contentType();

            if (contentType != null) {
                // The Content-Type charset is used when present; otherwise UTF-8.
                charset = contentType.charset(charset);
            }
            //克隆
            Buffer clone = buffer.clone();
            //转成字符串
            String bodyString = clone.readString(charset);
            // A body that is not a JSON object throws here and the reply is returned unchanged.
            JSONObject jsonObject = new JSONObject(bodyString);
            if (jsonObject.has("code")) {
                int code = jsonObject.getInt("code");
                if (code == 401) {
                    String token;
                    // Concurrent 401 replies renew one at a time, but each still makes its own
                    // initToken call.
                    synchronized (this) {
                    // Renewal runs while the count is 0 to 3; after four failed renewals in a row
                    // it reads 4 and later 401 replies are returned as they are.
                    if (retryCount > 3) {
                        return resp;
                    } else {
                        retryCount++;
                        String referrerUrl = PreferenceUtil.getStringPref("key_install_referrer", "");

                        JsonObject jsonObjArg = new JsonObject();
                        jsonObjArg.addProperty("aid", DeviceIdUtils.getAndroidId(App.instance));
                        jsonObjArg.addProperty("gaid", "");
                        jsonObjArg.addProperty("dmf", Build.MANUFACTURER);
                        jsonObjArg.addProperty("dml", Build.MODEL);
                        jsonObjArg.addProperty("androidVer", Build.VERSION.RELEASE);
                        jsonObjArg.addProperty("timezone", TimeZoneUtil.getTimeZone());
                        jsonObjArg.addProperty("ver_code", ContextUtil.getVersionCode(App.instance));
                        jsonObjArg.addProperty("referrer", referrerUrl);

                        Response<TokenEntity> tokenResponse = RetrofitClient.getInstance().getApiService()
                                .initToken(jsonObjArg)
                                .execute();

                        // The stored token is the fallback, so a failed renewal still retries with
                        // whatever token is saved.
                        token = PreferenceUtil.getStringPref("UpgradeHelper_token", "");

                        String codeMessage = "3, KEY_INT_IS_VIP, tokenResponse.code() = " + tokenResponse.code();
                        String bodyMessage = "3, KEY_INT_IS_VIP, tokenResponse.body() = " + tokenResponse.body();

                        if (tokenResponse.code() == 200 && tokenResponse.body() != null) {
                            token = tokenResponse.body().getToken();
                            PreferenceUtil.putStringPref("UpgradeHelper_token", token);
                            // The reply's first flag is stored under the newUser preference key.
                            PreferenceUtil.putIntPref(PreferenceKeys.newUser,tokenResponse.body().getFirst());
                            // A new token starts the count again; else back-to-back renewals used up
                            // the four and every later call stayed refused until the next launch.
                            retryCount = 0;
                            String proMessage = "3, KEY_INT_IS_VIP, tokenResponse.body().getPro() = " + tokenResponse.body().getPro();
                        }
                    }
                    }
                    Logger.e("Token过期重新请求");
                    // The retry replaces the token header, and its reply is returned as it is,
                    // even if it reports 401 again.
                    return chain.proceed(request.newBuilder().header("token", token).build());
                }
            }
        } catch (Exception e) {
            // Exceptions, including a failed initToken call, are only logged; control falls
            // through to the reset and the original reply.
            Logger.e("拦截器异常>>" + e.getMessage());
            Logger.e("拦截器异常URl>>" + request.url());
        }

        // Any reply that needs no renewal clears the count.
        retryCount = 0;
        return resp;
    }
}
