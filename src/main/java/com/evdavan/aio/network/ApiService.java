/*
 * Retrofit interface declaring the backend endpoints, each a path relative to RetrofitClient's
 * base URL. Methods returning Observable are adapted by the RxJava2 call adapter and send their
 * request when subscribed. Methods returning Call are run explicitly, as SyncHelper and
 * TokenInterceptor do with execute(). Most bodies are Gson JsonObjects serialized by the client's
 * Gson converter, and most replies wrap their data in Result, whose code callers compare with 200.
 * Every request also passes through the client's interceptors, which add the shared headers and
 * handle token renewal.
 */
package com.evdavan.aio.network;

import io.reactivex.Observable;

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

import okhttp3.RequestBody;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface ApiService {

    @POST("basis/sleep_activity")
    Observable<Result<List<HomeEntity>>> getSleepActivity();

    /**
     * fbSessionId is sent as an extra header next to those the client's interceptor adds to every
     * request.
     */
    @POST("trade/verify!")
    Observable<Result<Integer>> verifyTrade(@Body JsonObject requestBody, @Header("fbSessionId") String fbSessionId);

    @POST("basis/android_banner")
    Observable<Result<List<SleepBanner>>> getBanners(@Body JsonObject banner);

    @POST("sound/android_lullaby_unlock_ads")
    Observable<Result<Object>> unlockLullabyAds(@Body JsonObject requestBody);

    /**
     * The reply is a bare YearTrend, not a Result; SyncHelper reads its code and trend from it.
     */
    @POST("basis/delete_sections")
    Call<YearTrend> deleteSections(@Body JsonObject body);

    @POST("basis/fetch_sections")
    Call<Result<List<RecordDetailsEntity>>> fetchSections(@Body JsonObject body);

    @POST("sound/android_lullaby_fav")
    Observable<Result<Object>> favoriteLullaby(@Body JsonObject requestBody);

    @POST("basis/note_update")
    Observable<Result<Object>> updateNote(@Body SleepRecordEditEntity body);

    @POST("basis/year_tread")
    Call<Result<List<YearData>>> getYearTrend(@Body JsonObject body);

    @POST("trade/coupon")
    Observable<Result<Object>> redeemCoupon(@Body JsonObject body);

    /**
     * A raw RequestBody is sent as given, so the caller sets its content type and the Gson
     * converter is not involved.
     */
    @POST("sound/tag_upaudio")
    Observable<Result<Object>> uploadTagAudio(@Body RequestBody body);

    @POST("sound/v2/sullabies")
    Call<Result<String>> getLullabyUrl(@Body JsonObject lullabyRequestModel);

    @POST("basis/report_share_uplaod")
    Observable<Result<JsonObject>> uploadReportShare(@Body SectionEntity data);

    /**
     * The getToken header makes TokenInterceptor pass this request straight through, so a token
     * renewal that calls initToken cannot set off another renewal.
     */
    @Headers("getToken:getToken!" )
    @POST("basis/init!")
    Call<TokenEntity> initToken(@Body JsonObject body);

    @POST("basis/calendar_data")
    Call<Result<List<RecordDetailsEntity>>> getCalendarData(@Body JsonObject body);

    @POST("sound/meditation_day")
    Observable<Result<Object>> getMeditationDay(@Body JsonObject requestBody);

    @POST("basis/calendar_digest")
    Call<Result<List<CalendarServiceEntity>>> getCalendarDigest(@Body JsonObject body);

    @POST("basis/upgrade!")
    Observable<Result<UpgradeEntity>> checkUpgrade(@Body JsonObject upgradeRequestModel);

    @POST("basis/user_adinfo")
    Observable<Result<ClockInEntity>> getUserAdInfo(@Body JsonObject requestBody);

    @POST("sound/android_mixed")
    Observable<Result<List<MixPartEntity>>> getMixedParts(@Body JsonObject requestBody);

    @POST("sound/android_lullaby")
    Observable<Result<List<MusicListEntity>>> getLullabyList(@Body JsonObject requestBody);

    @POST("basis/android_get_record")
    Observable<Result<ClockInRecord>> getClockInRecord(@Body JsonObject body);

    @POST("basis/feedback_report")
    Observable<Result<JsonObject>> reportFeedback(@Body JsonObject requestBody);

    /**
     * A Call, so the caller runs it synchronously or enqueues it, unlike the Observable endpoints.
     */
    @POST("basis/digest")
    Call<Result<List<Digest>>> getDigest(@Body JsonObject body);

    @POST("basis/android_get_reward")
    Observable<Result<ClockInEntity>> getClockInReward(@Body JsonObject clockInRequestModel);

    @POST("basis/sleep_report")
    Call<Result<Object>> getSleepReport(@Body JsonObject body);

    /**
     * The only GET here; it shares the "trade/coupon" path with the POST in redeemCoupon.
     */
    @GET("trade/coupon")
    Observable<Result<List<GiftCodeEntity>>> getGiftCodes();

    @POST("basis/android_clock_in")
    Observable<Result<ClockInEntity>> clockIn(@Body JsonObject clockInRequestModel);

    /**
     * Reports a challenge's status; only the answer's code is read.
     */
    @POST("basis/android_challenge_status")
    Observable<Result<Object>> postChallengeStatus(@Body JsonObject body);

    /**
     * Used by SyncHelper.deleteMp3 with an "aid" and a "filename" field.
     */
    @POST("basis/delete_noises")
    Call<Result<Object>> deleteNoises(@Body JsonObject body);
}
