package com.evdavan.aio.network;

import c.a.b0;

import com.google.gson.JsonObject;
import com.evdavan.aio.bean.CalendarServiceEntity;
import com.evdavan.aio.bean.ClockInEntity;
import com.evdavan.aio.bean.ClockInRecord;
import com.evdavan.aio.bean.Digest;
import com.evdavan.aio.bean.GiftCodeEntity;
import com.evdavan.aio.bean.HomeEntity;
import com.evdavan.aio.bean.MixPartEntity;
import com.evdavan.aio.bean.MusicListEntity;
import com.evdavan.aio.bean.RecordDetailsEntity;
import com.evdavan.aio.bean.Result;
import com.evdavan.aio.bean.SectionEntity;
import com.evdavan.aio.bean.SleepBanner;
import com.evdavan.aio.bean.SleepRecordEditEntity;
import com.evdavan.aio.bean.TokenEntity;
import com.evdavan.aio.bean.UpgradeEntity;
import com.evdavan.aio.bean.YearData;
import com.evdavan.aio.bean.YearTrend;

import e.f0;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

/**
 * Endpoint paths are resolved against RetrofitClient.BASE_URL, and every call goes through the
 * interceptors set up there. The Call-returning methods are run with execute(), which blocks the
 * calling thread, so they must not be called from the main thread.
 */
public interface ApiService {

    @POST("basis/sleep_activity")
    b0<Result<List<HomeEntity>>> getSleepActivity();

    @POST("trade/verify!")
    b0<Result<Object>> verifyTrade(@Body JsonObject requestBody, @Header("fbSessionId") String fbSessionId);

    @POST("basis/android_banner")
    b0<Result<List<SleepBanner>>> getBanners(@Body JsonObject banner);

    @POST("sound/android_lullaby_unlock_ads")
    b0<Result<Object>> unlockLullabyAds(@Body JsonObject requestBody);

    /**
     * This returns YearTrend, not a Result wrapper. SyncHelper.deleteSections reads the code and
     * the trend straight from it.
     */
    @POST("basis/delete_sections")
    Call<YearTrend> deleteSections(@Body JsonObject body);

    @POST("basis/fetch_sections")
    Call<Result<List<RecordDetailsEntity>>> fetchSections(@Body JsonObject body);

    @POST("sound/android_lullaby_fav")
    b0<Result<Object>> favoriteLullaby(@Body JsonObject requestBody);

    @POST("basis/note_update")
    b0<Result<Object>> updateNote(@Body SleepRecordEditEntity body);

    @POST("basis/year_tread")
    Call<Result<List<YearData>>> getYearTrend(@Body JsonObject body);

    @POST("trade/coupon")
    b0<Result<Object>> redeemCoupon(@Body JsonObject body);

    @POST("sound/tag_upaudio")
    b0<Result<Object>> uploadTagAudio(@Body f0 body);

    /**
     * This is a synchronous Call, unlike the neighbouring lullaby endpoints.
     */
    @POST("sound/v2/sullabies")
    Call<Result<String>> getLullabyUrl(@Body JsonObject lullabyRequestModel);

    @POST("basis/report_share_uplaod")
    b0<Result<JsonObject>> uploadReportShare(@Body SectionEntity data);

    /**
     * TokenInterceptor passes any request with a getToken header straight through. Because of
     * that, a 401 from this call never starts another token refresh from inside a refresh.
     */
    @Headers("getToken:getToken!" )
    @POST("basis/init!")
    Call<TokenEntity> initToken(@Body JsonObject body);

    @POST("basis/calendar_data")
    Call<Result<List<RecordDetailsEntity>>> getCalendarData(@Body JsonObject body);

    @POST("sound/meditation_day")
    b0<Result<Object>> getMeditationDay(@Body JsonObject requestBody);

    @POST("basis/calendar_digest")
    Call<Result<List<CalendarServiceEntity>>> getCalendarDigest(@Body JsonObject body);

    @POST("basis/upgrade!")
    b0<Result<UpgradeEntity>> checkUpgrade(@Body JsonObject upgradeRequestModel);

    @POST("basis/user_adinfo")
    b0<Result<ClockInEntity>> getUserAdInfo(@Body JsonObject requestBody);

    @POST("sound/android_mixed")
    b0<Result<List<MixPartEntity>>> getMixedParts(@Body JsonObject requestBody);

    @POST("sound/android_lullaby")
    b0<Result<List<MusicListEntity>>> getLullabyList(@Body JsonObject requestBody);

    @POST("basis/android_get_record")
    b0<Result<ClockInRecord>> getClockInRecord(@Body JsonObject body);

    @POST("basis/feedback_report")
    b0<Result<JsonObject>> reportFeedback(@Body JsonObject requestBody);

    @POST("basis/digest")
    Call<Result<List<Digest>>> getDigest(@Body JsonObject body);

    @POST("basis/android_get_reward")
    b0<Result<ClockInEntity>> getClockInReward(@Body JsonObject clockInRequestModel);

    /**
     * The payload is left as Object, so callers must parse it themselves.
     */
    @POST("basis/sleep_report")
    Call<Result<Object>> getSleepReport(@Body JsonObject body);

    /**
     * This uses the same path as redeemCoupon; only the HTTP method differs.
     */
    @GET("trade/coupon")
    b0<Result<List<GiftCodeEntity>>> getGiftCodes();

    @POST("basis/android_clock_in")
    b0<Result<ClockInEntity>> clockIn(@Body JsonObject clockInRequestModel);

    /**
     * SyncHelper.deleteMp3 treats only a body code of 200 as success.
     */
    @POST("basis/delete_noises")
    Call<Result<Object>> deleteNoises(@Body JsonObject body);
}
