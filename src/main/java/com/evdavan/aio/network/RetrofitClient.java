/*
 * Holds the single Retrofit instance and its OkHttp client, both built when the class loads. Each
 * request passes three interceptors in order. The first adds aid, token, language and app-version
 * headers. TokenInterceptor renews the token when a reply reports code 401. The logging
 * interceptor writes request and response headers, but not bodies, to two loggers with the token
 * masked. getApiService turns the ApiService interface into a callable object on this Retrofit
 * instance.
 */
package com.evdavan.aio.network;

import android.text.TextUtils;

import com.orhanobut.logger.Logger;

import com.evdavan.aio.App;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import util.AudioLogger;
import util.DeviceIdUtils;
import util.JsonUtil;
import util.navigation.ContextUtil;
import util.ui.PreferenceUtil;

public class RetrofitClient {
    /**
     * The system property "aio.server" (a base URL ending in "/", e.g. the test server's) replaces
     * the app's server address; read once, when the class loads.
     */
    public static String BASE_URL = System.getProperty("aio.server", "https://api.backend.example/");

    /**
     * A fixed CDN/media address as given, or, when "aio.server" is set, the same host and path
     * under that server's "media/" (https://cdn.example/clock/a.mp3 -> SERVER/media/cdn.example/clock/a.mp3).
     */
    public static String mediaUrl(String url) {
        String server = System.getProperty("aio.server");
        return server == null ? url : server + "media/" + url.replaceFirst("^https?://", "");
    }

    /**
     * Static fields initialize in textual order, so BASE_URL is already set when this constructor
     * runs; declared below this line, baseUrl would receive null.
     */
    private static RetrofitClient INSTANCE = new RetrofitClient();

    private Retrofit retrofit;
    HttpLoggingInterceptor loggingInterceptor;
    private OkHttpClient.Builder clientBuilder;

    private RetrofitClient() {

        //初始化日志输出拦截器
        loggingInterceptor = new HttpLoggingInterceptor(message -> {
            if (!TextUtils.isEmpty(message)) {
                //不输出token请求头的值
                if (message.startsWith("token:")) {
                    message = "token: ***";
                }
                Logger.i("OkHttp>>>" + message);
                AudioLogger.logMessage("OkHttp>>>" + message);
            }
        }).setLevel(HttpLoggingInterceptor.Level.HEADERS);

        //初始化OkHttpClient
        clientBuilder = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(chain -> {
                    // The token is read for each request, so one just stored by TokenInterceptor
                    // is sent from the next request on; with none stored the header is an empty
                    // string.
                    String token = PreferenceUtil.getStringPref("UpgradeHelper_token", "");
                    Locale locale = App.instance.getResources().getConfiguration().locale;
                    String lang = locale.getLanguage();
                    // The header carries the language code, except for Taiwan, where it carries
                    // the country: zh_TW sends "TW" and zh_CN sends "zh".
                    if ("TW".equals(locale.getCountry())) {
                        lang = locale.getCountry();
                    }

                    Request original = chain.request();

                    //设置请求Headers参数
                    Request request = original.newBuilder()
                            .addHeader("aid", DeviceIdUtils.getAndroidId(App.instance))
                            .addHeader("token", token)
                            .addHeader("Accept-language", lang)
                            .addHeader("appVersion", ContextUtil.getVersionCode(App.instance) + "")
                            .build();
                    // This interceptor is added first, so TokenInterceptor sees these headers and
                    // its retry only swaps the token.
                    return chain.proceed(request);
                })
                .addInterceptor(new TokenInterceptor())
                .addInterceptor(loggingInterceptor);

        //初始化Retrofit
        retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(JsonUtil.gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(clientBuilder.build()).build();

    }

    public static RetrofitClient getInstance() {
        return INSTANCE;
    }

    public ApiService getApiService() {
        // Builds a new proxy on each call; all of them share this Retrofit instance and its
        // client.
        return retrofit.create(ApiService.class);
    }

    public OkHttpClient.Builder getClientBuilder() {
        // The client was already built from this builder, so later changes to it do not reach
        // requests made through getApiService.
        return clientBuilder;
    }

}
