package com.evdavan.aio.viewmodel;

import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;

import io.reactivex.schedulers.Schedulers;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.evdavan.aio.activity.ChallengeExplainActivity;
import com.evdavan.aio.activity.MainActivity;
import com.evdavan.aio.bean.ChallengeInformation;
import com.evdavan.aio.bean.ClockInEntity;
import com.evdavan.aio.bean.ClockInRecord;
import com.evdavan.aio.bean.ClockInRecordEntity;
import com.evdavan.aio.bean.Result;
import com.evdavan.aio.network.RetrofitClient;

import java.util.Date;
import java.util.HashMap;

import util.TimeZoneUtil;
import util.JsonUtil;
import util.TimeFormatter;
import util.ui.PreferenceUtil;

/**
 * Wraps the challenge and clock-in server calls. Each public method builds a JSON parameter,
 * subscribes on an io thread and returns a live-data field that its handler fills with postValue.
 * postValue is needed because there is no observeOn and the handlers run off the main thread.
 * Challenge information is cached in preferences under ChallengeExplainActivity.informationKey,
 * and loadChallenge sends its stage back as activityId. A successful clockIn removes that day from
 * the "clockInRecord" preference map. Failures are reported as -1 or an empty Result.
 */
public class ChallengeViewModel extends BaseViewModel {

    private SingleLiveData<Result<ClockInRecord>> challengeLiveData = new SingleLiveData<>();
    private SingleLiveData<Result<ClockInEntity>> clockInLiveData = new SingleLiveData<>();
    private MutableLiveData<Integer> statusLiveData = new MutableLiveData<>();
    private SingleLiveData<Integer> positionLiveData = new SingleLiveData<>();

    /**
     * target is the clocked-in start time in milliseconds. The stored map is keyed by its date
     * formatted with datePattern.
     */
    private void onClockInSaved(long target, int position, Result result) throws Exception {
        // A non-200 result posts nothing, so the observer receives no update.
        if (result.getCode() == 200) {
            // Drop the stored record of the day that has now been clocked in
            String json = PreferenceUtil.getStringPref("clockInRecord", "{}");
            // The "{}" default gives an empty map instead of null when nothing has been stored
            // yet.
            HashMap<String, ClockInRecordEntity> reissueClockInMap = JsonUtil.gson.fromJson(json, new TypeToken<HashMap<String, ClockInRecordEntity>>() {
            }.getType());
            reissueClockInMap.remove(TimeFormatter.formatDate(new Date(target), TimeFormatter.datePattern));
            json = JsonUtil.gson.toJson(reissueClockInMap);
            PreferenceUtil.putStringPref("clockInRecord", json);
            // Echoes the caller's position; onClockInSaveError posts -1 instead.
            positionLiveData.postValue(position);
        }
    }

    private void onClockInSaveError(Throwable throwable) throws Exception {
        positionLiveData.postValue(-1);
    }

    public SingleLiveData<Integer> clockIn(long start, long end, String sectionId, int position) {
        JsonObject param = new JsonObject();
        param.addProperty("start", start);
        param.addProperty("end", end);
        param.addProperty("section_id", sectionId);
        param.addProperty("timezone", TimeZoneUtil.getTimeZone());
        // retry is sent as true on every clock-in.
        param.addProperty("retry", true);
        disposable = RetrofitClient.getInstance().getApiService().clockIn(param)
                .subscribeOn(Schedulers.io())
                .subscribe(result -> onClockInSaved(start, position, result), this::onClockInSaveError);
        return positionLiveData;
    }

    /**
     * Result is raw here, so data is cast to ClockInRecord. A 200 result refreshes the cached
     * information, and a 403 result clears it.
     */
    private void onChallengeLoaded(Result result) throws Exception {
        if (result.getCode() == 200) {
            ChallengeInformation information = new ChallengeInformation();
            information.setStartStamp(((ClockInRecord) result.getData()).getStartStamp());
            information.setComplete(((ClockInRecord) result.getData()).isComplete());
            information.setStage(((ClockInRecord) result.getData()).getActivityId());
            // Any non-zero award counts as awarded.
            information.setAward(((ClockInRecord) result.getData()).getAward() != 0);
            information.setCountDay(((ClockInRecord) result.getData()).getCountDay());
            PreferenceUtil.putStringPref(ChallengeExplainActivity.informationKey, JsonUtil.gson.toJson(information));
            // Sets a static flag on MainActivity that is shared across the app.
            MainActivity.wasStatusBarShown = true;
        }
        if (result.getCode() == 403) {
            // With the cache cleared, the next loadChallenge omits activityId.
            PreferenceUtil.putStringPref(ChallengeExplainActivity.informationKey, "");
        }
        // awardState is set whenever data is present, whatever the code. The result is then posted
        // for every code.
        if (result.getData() != null) {
            ((ClockInRecord) result.getData()).setAwardState(((ClockInRecord) result.getData()).getAward() != 0);
        }
        challengeLiveData.postValue(result);
    }

    private void onChallengeError(Throwable e) throws Exception {
        // An error posts an empty Result rather than null.
        challengeLiveData.postValue(new Result<ClockInRecord>());
    }

    public SingleLiveData<Result<ClockInRecord>> loadChallenge() {
        JsonObject param = new JsonObject();
        String stringPref = PreferenceUtil.getStringPref(ChallengeExplainActivity.informationKey, "");
        // The cached JSON is parsed on each call. An empty string, as left by a 403 response,
        // skips the parameter.
        if (!TextUtils.isEmpty(stringPref)) {
            // activityId is sent only when cached information exists, taken from that object's
            // getStage().
            param.addProperty("activityId", JsonUtil.gson.fromJson(stringPref, ChallengeInformation.class).getStage());
        }
        disposable = RetrofitClient.getInstance().getApiService().getClockInRecord(param)
                .subscribeOn(Schedulers.io())
                .subscribe(this::onChallengeLoaded, this::onChallengeError);
        return challengeLiveData;
    }

    private void onClockInDetailLoaded(Result result) throws Exception {
        clockInLiveData.postValue(result);
    }

    private void onClockInDetailError(Throwable e) throws Exception {
        clockInLiveData.postValue(new Result<ClockInEntity>());
    }

    public SingleLiveData<Result<ClockInEntity>> loadClockInDetail(int activityId) {
        JsonObject param = new JsonObject();
        param.addProperty("activityId", activityId);
        disposable = RetrofitClient.getInstance().getApiService().getClockInReward(param)
                .subscribeOn(Schedulers.io())
                .subscribe(this::onClockInDetailLoaded, this::onClockInDetailError);
        return clockInLiveData;
    }

    private void onStatusLoaded(Result result) throws Exception {
        // Only the response code is posted, not its data. Errors post -1.
        statusLiveData.postValue(result.getCode());
    }

    private void onStatusError(Throwable e) throws Exception {
        statusLiveData.postValue(-1);
    }

    /**
     * The caller's param is sent unchanged. The returned field is a MutableLiveData, unlike the
     * other methods' SingleLiveData.
     */
    public MutableLiveData<Integer> postChallengeStatus(JsonObject param) {
        disposable = RetrofitClient.getInstance().getApiService().postChallengeStatus(param)
                .subscribeOn(Schedulers.io())
                .subscribe(this::onStatusLoaded, this::onStatusError);
        return statusLiveData;
    }
}
