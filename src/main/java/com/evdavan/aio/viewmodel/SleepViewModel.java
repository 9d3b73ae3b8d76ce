/*
 * Makes four kinds of background requests for the sleep screen: challenge status, banner config,
 * an app upgrade check and an ad-id report. Each runs on an io thread with no observeOn, so
 * results are written to preferences or posted to SingleLiveData from that thread. Request errors
 * are swallowed everywhere, and apart from a 403 on the challenge call, replies other than 200
 * change nothing.
 */
package com.evdavan.aio.viewmodel;

import android.content.Context;
import android.text.TextUtils;

import io.reactivex.schedulers.Schedulers;

import com.google.gson.JsonObject;
import com.evdavan.aio.App;
import com.evdavan.aio.activity.ChallengeExplainActivity;
import com.evdavan.aio.activity.MainActivity;
import com.evdavan.aio.bean.ChallengeInformation;
import com.evdavan.aio.bean.ClockInRecord;
import com.evdavan.aio.bean.Result;
import com.evdavan.aio.bean.UpgradeEntity;
import com.evdavan.aio.network.RetrofitClient;

import util.DeviceIdUtils;
import util.JsonUtil;
import util.PreferenceKeys;
import util.TimeUtils;
import util.navigation.ContextUtil;
import util.ui.PreferenceUtil;

public class SleepViewModel extends BaseViewModel {


    /**
     * configKey holds the time of the last successful banner fetch in milliseconds, and bannersKey
     * holds the banner data as JSON.
     */
    public static String configKey = "sleep_config_new";
    public static String bannersKey = "sleep_banners";

    private SingleLiveData<UpgradeEntity> upgradeLiveData = new SingleLiveData<>();

    private SingleLiveData<Integer> challengeLiveData = new SingleLiveData<>();

    /**
     * When a challenge JSON is saved, its stage is sent as activityId; with none saved, the
     * request goes out with empty params. Observers get 1 only on a 200 reply.
     */
    public SingleLiveData<Integer> getChallengeStatus() {
        JsonObject params = new JsonObject();
        String json = PreferenceUtil.getStringPref(ChallengeExplainActivity.informationKey, "");
        if (!TextUtils.isEmpty(json)) {
            params.addProperty("activityId", JsonUtil.INSTANCE.fromJson(json, ChallengeInformation.class).getStage());
        }
        disposable = RetrofitClient.getInstance().getApiService().getClockInRecord(params).subscribeOn(Schedulers.io())
                .subscribe(
                        result -> onChallengeResult(result),
                        throwable -> {
                        });
        return challengeLiveData;
    }

    /**
     * A 200 reply replaces the stored challenge with the server's start time, completion, stage,
     * award flag and day count, and any nonzero award counts as true. A 403 clears the stored
     * JSON, so the next call sends no activityId; other codes leave it untouched.
     */
    private void onChallengeResult(Result<ClockInRecord> result) throws Exception {
        if (result.getCode() == 200) {
            ChallengeInformation challengeInformation = new ChallengeInformation();
            challengeInformation.setStartStamp((result.getData()).getStartStamp());
            challengeInformation.setComplete((result.getData()).isComplete());
            challengeInformation.setStage((result.getData()).getActivityId());
            challengeInformation.setAward((result.getData()).getAward() != 0);
            challengeInformation.setCountDay((result.getData()).getCountDay());
            PreferenceUtil.putStringPref(ChallengeExplainActivity.informationKey, JsonUtil.INSTANCE.toJson(challengeInformation));
            MainActivity.wasStatusBarShown = true;
            result.getData().setAwardState((result.getData()).getAward() != 0);
            challengeLiveData.postValue(1);
        } else if (result.getCode() == 403) {
            PreferenceUtil.putStringPref(ChallengeExplainActivity.informationKey, "");
        }
    }

    public void fetchConfig() {

        JsonObject params = new JsonObject();
        params.addProperty("aid", DeviceIdUtils.getAndroidId(App.context));
        disposable = RetrofitClient.getInstance().getApiService().getBanners(params)
                .subscribeOn(Schedulers.io())
                .subscribe(
                        result -> {
                            if (result.getCode() == 200) {
                                PreferenceUtil.putLongPref(configKey, System.currentTimeMillis());
                                PreferenceUtil.putStringPref(bannersKey, JsonUtil.INSTANCE.toJson(result.getData()));
                            }
                        },
                        throwable -> {
                        });
    }

    /**
     * Requests only when more than 24 hours, 86,400,000 ms, have passed since lastTime: a lastTime
     * 25 hours back gives 90,000,000 and triggers a call. The product fits in an int.
     */
    public SingleLiveData<UpgradeEntity> checkUpgrade(long lastTime, Context context) {
        if (System.currentTimeMillis() - lastTime > 24 * 60 * 60 * 1000) {

            JsonObject params = new JsonObject();
            params.addProperty("aid", DeviceIdUtils.getAndroidId(App.context));
            params.addProperty("gaid", "");
            params.addProperty("ver_name", TimeUtils.getVersionName(App.context));
            params.addProperty("ver_code", ContextUtil.getVersionCode(App.context));
            disposable = RetrofitClient.getInstance().getApiService().checkUpgrade(params)
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                            result -> onUpgradeResult(result),
                            throwable -> {
                            });

            // The check time is saved right after subscribing rather than on the reply, so it is
            // recorded even when the request later fails.
            PreferenceUtil.putLongPref("UpgradeHelperupgrade_time", System.currentTimeMillis());
        }
        // Returned even when no request was made; it gets a value only from a 200 reply.
        return upgradeLiveData;
    }

    private void onUpgradeResult(Result<UpgradeEntity> result) throws Exception {
        if (result.getCode() == 200) {
            upgradeLiveData.postValue(result.getData());
        }
    }

    /**
     * Returns early when PreferenceKeys.emptyValue is null or empty. Otherwise that value is sent
     * as gaid, and gaidUpload is set to true on a 200 reply.
     */
    public void reportGaid() {
        if (TextUtils.isEmpty(PreferenceKeys.emptyValue)) {
            return;
        }
        JsonObject params = new JsonObject();
        params.addProperty("gaid", PreferenceKeys.emptyValue);
        disposable = RetrofitClient.getInstance().getApiService().getUserAdInfo(params)
                .subscribeOn(Schedulers.io())
                .subscribe(
                        result -> {
                            if (result.getCode() == 200) {
                                PreferenceUtil.putBooleanPref(PreferenceKeys.gaidUpload, true);
                            }
                        },
                        throwable -> {
                        });
    }

}
