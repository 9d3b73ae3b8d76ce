/*
 * Backs a sleep-record screen with several network calls and one local cleanup, each run with
 * RxJava on the io scheduler and reported through LiveData. Clock-ins go through startClockIn,
 * which sorts a session by its length. Short sessions are dropped, medium ones are kept only in a
 * JSON map stored under the clockInRecord preference, and long ones are saved there and then sent
 * to the server. The server's reply decides whether the stored entry for that day is removed or
 * flagged invalid. Every store, lookup and removal keys entries by a date in which hours before
 * 07:00 count as the previous day.
 */
package com.evdavan.aio.viewmodel;

import android.content.Context;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;

import app.audio.db.Mp3DbHelper;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.evdavan.aio.activity.ChallengeExplainActivity;
import com.evdavan.aio.bean.ChallengeInformation;
import com.evdavan.aio.bean.ClockInEntity;
import com.evdavan.aio.bean.ClockInRecordEntity;
import com.evdavan.aio.bean.ManageAudioEntity;
import com.evdavan.aio.bean.Result;
import com.evdavan.aio.bean.SectionEntity;
import com.evdavan.aio.bean.SectionModel;
import com.evdavan.aio.network.RetrofitClient;
import com.evdavan.aio.vip.VipSettings;
import com.evdavan.control.play.Mp3Paths;

import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import util.DeviceIdUtils;
import util.JsonUtil;
import util.TimeFormatter;
import util.TimeZoneUtil;
import util.ui.PreferenceUtil;

public class VipRecordDetailsViewModel extends BaseViewModel {

    /**
     * Receives the code from the server's Result for submitReport, or -1 when the request fails.
     */
    private MutableLiveData<Integer> reportResult = new MutableLiveData<>();
    /**
     * Receives the code from the server's Result for uploadSection, or -1 when the request fails.
     */
    private MutableLiveData<Integer> sectionResult = new MutableLiveData<>();
    /**
     * Shared by every startClockIn call and returned even when that call posts nothing. Only a
     * server reply to a long session posts here: the clock-in count, -5 or -10.
     */
    private SingleLiveData<Integer> clockInResult = new SingleLiveData<>();

    /**
     * Turns the clock-in reply into a UI code and updates the stored entry for that session's day.
     * 200 removes the entry and posts the count; 400 removes it and 405 flags it invalid, and both
     * post -5. Any other code posts nothing and leaves the entry as it was saved. It runs on an io
     * thread, so it must use postValue.
     */
    private void handleClockInResult(long sectionStart, Result result) throws Exception {
        Integer uiCode;
        if (result.getCode() == 400) {
            removeClockInRecord(sectionStart);
            uiCode = -5;
        } else if (result.getCode() == 405) {
            markClockInRecord(sectionStart);
            uiCode = -5;
        } else if (result.getCode() == 200) {
            removeClockInRecord(sectionStart);
            uiCode = ((ClockInEntity) result.getData()).getNums();
        } else {
            return;
        }
        clockInResult.postValue(uiCode);
    }

    /**
     * Any error from the clock-in request posts -10, and the entry saved before the request stays
     * in place.
     */
    private void onClockInError(Throwable throwable) throws Exception {
        clockInResult.postValue(-10);
    }

    /**
     * The handlers declare Exception because they are called from RxJava Consumer lambdas, whose
     * accept method may throw.
     */
    private void onReportResult(Result result) throws Exception {
        reportResult.postValue(result.getCode());
    }

    private void onReportError(Throwable throwable) throws Exception {
        reportResult.postValue(-1);
    }

    private void onSectionResult(Result result) throws Exception {
        sectionResult.postValue(result.getCode());
    }

    private void onSectionError(Throwable throwable) throws Exception {
        sectionResult.postValue(-1);
    }

    /**
     * Deletes the entry for the session's day. For example, a start at 03:15 on the 10th has an
     * hour of 3, which is below 7, so the key is the 9th formatted with TimeFormatter.datePattern;
     * a start at 07:00 keeps the 10th. A missing key just writes the map back unchanged.
     */
    private void removeClockInRecord(long sectionStart) {
        String clockInRecord = PreferenceUtil.getStringPref("clockInRecord", "{}");
        HashMap<String, ClockInRecordEntity> records = JsonUtil.gson.fromJson(clockInRecord, new TypeToken<HashMap<String, ClockInRecordEntity>>() {}.getType());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(sectionStart);
        if (calendar.get(Calendar.HOUR_OF_DAY) < 7) {
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }
        String key = TimeFormatter.formatDate(new Date(calendar.getTimeInMillis()), TimeFormatter.datePattern);
        records.remove(key);
        PreferenceUtil.putStringPref("clockInRecord", JsonUtil.gson.toJson(records));
    }

    /**
     * Puts a fresh entry under the day key and replaces any entry already there, including one
     * flagged invalid.
     */
    private void saveClockInRecord(long sectionStart, long sectionEnd, String sectionId) {
        String clockInRecord = PreferenceUtil.getStringPref("clockInRecord", "{}");
        HashMap<String, ClockInRecordEntity> records = JsonUtil.gson.fromJson(clockInRecord, new TypeToken<HashMap<String, ClockInRecordEntity>>() {}.getType());
        ClockInRecordEntity r = new ClockInRecordEntity();
        r.setStart(sectionStart);
        r.setEnd(sectionEnd);
        r.setSectionId(sectionId);
        r.setTimezone(TimeZoneUtil.getTimeZone());

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(sectionStart);
        if (calendar.get(Calendar.HOUR_OF_DAY) < 7) {
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }
        String createDate = TimeFormatter.formatDate(new Date(calendar.getTimeInMillis()), TimeFormatter.datePattern);
        records.put(createDate, r);
        PreferenceUtil.putStringPref("clockInRecord", JsonUtil.gson.toJson(records));
    }

    /**
     * Flags the day's entry invalid instead of removing it. The preference is rewritten only when
     * an entry exists for that key.
     */
    private void markClockInRecord(long sectionStart) {
        String clockInRecord = PreferenceUtil.getStringPref("clockInRecord", "{}");
        HashMap<String, ClockInRecordEntity> records = JsonUtil.gson.fromJson(clockInRecord, new TypeToken<HashMap<String, ClockInRecordEntity>>() {}.getType());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(sectionStart);
        if (calendar.get(Calendar.HOUR_OF_DAY) < 7) {
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }
        String key = TimeFormatter.formatDate(new Date(calendar.getTimeInMillis()), TimeFormatter.datePattern);
        ClockInRecordEntity record = records.get(key);
        if (record != null) {
            record.setInvalid(true);
            PreferenceUtil.putStringPref("clockInRecord", JsonUtil.gson.toJson(records));
        }
    }

    /**
     * Branches on the length in milliseconds. A length of 1,800,000 (30 min) or less does nothing,
     * a length below 21,600,000 (6 h) is stored locally, and anything longer goes to the server.
     * For example, 23:00 to 05:00 is exactly 21,600,000 and is sent, while 23:00 to 04:59 stays
     * local.
     */
    public SingleLiveData<Integer> startClockIn(long start, long end, String section_id, int activityId) {
        long dur = end - start;
        if (dur <= 1000L * 60 * 30) {
            return clockInResult;
        } else if (dur < 1000L * 60 * 60 * 6) {
            // A medium session never reaches the server. If the day already has an entry spanning
            // 6 h or more, that entry is kept. A shorter entry, or no entry, is replaced by this
            // session, so a later short session can't overwrite a day's long one.
            String clockInRecord = PreferenceUtil.getStringPref("clockInRecord", "{}");
            HashMap<String, ClockInRecordEntity> records = JsonUtil.gson.fromJson(clockInRecord, new TypeToken<HashMap<String, ClockInRecordEntity>>() {}.getType());
            Calendar lookup = Calendar.getInstance();
            lookup.setTimeInMillis(start);
            if (lookup.get(Calendar.HOUR_OF_DAY) < 7) {
                lookup.add(Calendar.DAY_OF_MONTH, -1);
            }
            String date = TimeFormatter.formatDate(new Date(lookup.getTimeInMillis()), TimeFormatter.datePattern);
            ClockInRecordEntity r = records.get(date);
            if (r != null) {
                long ratio = r.getEnd() - r.getStart();
                if (ratio < 1000L * 60 * 60 * 6) {
                    r = new ClockInRecordEntity();
                    r.setStart(start);
                    r.setEnd(end);
                    r.setSectionId(section_id);
                    r.setTimezone(TimeZoneUtil.getTimeZone());
                }
            } else {
                r = new ClockInRecordEntity();
                r.setStart(start);
                r.setEnd(end);
                r.setSectionId(section_id);
                r.setTimezone(TimeZoneUtil.getTimeZone());
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(start);
            if (calendar.get(Calendar.HOUR_OF_DAY) < 7) {
                calendar.add(Calendar.DAY_OF_MONTH, -1);
            }
            String createDate = TimeFormatter.formatDate(new Date(calendar.getTimeInMillis()), TimeFormatter.datePattern);
            records.put(createDate, r);
            PreferenceUtil.putStringPref("clockInRecord", JsonUtil.gson.toJson(records));
            return clockInResult;
        } else {
            JsonObject body = new JsonObject();
            body.addProperty("start", start);
            body.addProperty("end", end);
            body.addProperty("section_id", section_id);
            body.addProperty("timezone", TimeZoneUtil.getTimeZone());
            body.addProperty("activityId", activityId);
            body.addProperty("retry", false);
            // When challenge information is stored, its stage overwrites the caller's activityId
            // in the body. An empty preference keeps the caller's value.
            String s = PreferenceUtil.getStringPref(ChallengeExplainActivity.informationKey, "");
            if (!TextUtils.isEmpty(s)) {
                ChallengeInformation entity = JsonUtil.gson.fromJson(s, ChallengeInformation.class);
                body.addProperty("activityId", entity.getStage());
            }
            // Saving before subscribing means the day's entry already exists when the reply
            // arrives. handleClockInResult then removes or flags it using the same start.
            saveClockInRecord(start, end, section_id);

            // There is no observeOn, so the callbacks run on an io thread. Each call replaces the
            // subscription held in disposable.
            disposable = RetrofitClient.getInstance().getApiService()
                    .clockIn(body)
                    .subscribeOn(Schedulers.io())
                    .subscribe(result -> handleClockInResult(start, result), throwable -> onClockInError(throwable));

            return clockInResult;
        }
    }

    /**
     * Runs only for non-VIP users. On the io scheduler it finds MP3 rows created more than 31 days
     * ago and deletes a file only after its database row is deleted, so a row that fails to delete
     * keeps its file. The emitted 0 and any error are both ignored.
     */
    public void cleanOldAudioFiles(final Context ctx) {
        if (VipSettings.isVip()) {
            return;
        }
        disposable = Observable.create(e -> {
                    Mp3DbHelper dbHelper = Mp3DbHelper.getInstance(ctx);
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.DATE, -31);
                    long edate = cal.getTimeInMillis();
                    List<ManageAudioEntity.AudioEntity> list = dbHelper.queryMp3CreatedBefore(edate);
                    for (ManageAudioEntity.AudioEntity entity : list) {
                        if (dbHelper.deleteMp3(entity.mp3Id)) {
                            File from = new File(Mp3Paths.findMp3Path(ctx, entity.fileName));
                            from.delete();
                        }
                    }
                    e.onNext(0);
                    e.onComplete();
                }
        ).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(r -> {
                }, throwable -> {
                });
    }

    /**
     * Writes reason into the caller's own JsonObject before sending it. The code posted later
     * reaches reportResult, which is returned at once.
     */
    public MutableLiveData<Integer> submitReport(JsonObject body, String reason){
        body.addProperty("reason", reason);
        disposable = RetrofitClient.getInstance().getApiService()
                .reportFeedback(body)
                .subscribeOn(Schedulers.io())
                .subscribe(result -> onReportResult(result), throwable -> onReportError(throwable));
        return reportResult;
    }

    /**
     * Copies the session into a SectionEntity tagged with the encoded device id. section_id
     * becomes a string, while appVcode and durationGoal are cast to int.
     */
    public MutableLiveData<Integer> uploadSection(SectionModel model, Context context) {
        SectionEntity sectionEntity = new SectionEntity();
        sectionEntity.setAid(DeviceIdUtils.getEncodedDeviceId(context));
        sectionEntity.setSectionId("" + model.section_id);
        sectionEntity.setSectionDate(model.sectionStartDate);
        sectionEntity.setSectionEndDate(model.sectionEndDate);
        sectionEntity.setAppCode((int) model.appVcode);
        sectionEntity.setDurGoal((int) model.durationGoal);
        sectionEntity.setDurFallSleep(model.fallAsleepDuration);
        sectionEntity.setBaseDb(model.baseDb);
        sectionEntity.setTotalCount(model.totalCount);
        sectionEntity.setRemCount(model.remCount);
        sectionEntity.setLightCount(model.lightCount);
        sectionEntity.setDeepCount(model.deepCount);
        sectionEntity.setAwakeCount(model.awakeCount);
        sectionEntity.setSleepVolume(model.volumeBars);

        disposable = RetrofitClient.getInstance().getApiService()
                .uploadReportShare(sectionEntity)
                .subscribeOn(Schedulers.io())
                .subscribe(result -> onSectionResult(result), throwable -> onSectionError(throwable));

        return sectionResult;
    }

    /**
     * Builds a multipart form in which the file part is added only when filePath is non-empty,
     * while the five text fields are always sent. OkHttp reads the file when it writes the
     * request, so the file must still exist at that point. Both callbacks are empty, so the
     * outcome is not reported anywhere.
     */
    public void uploadAudioFile(String filePath, String fileName, int label, long avgDb, long totalDuration, String aid) {

        MultipartBody.Builder requestBody = new MultipartBody.Builder();

        requestBody.setType(MultipartBody.FORM);

        if (!TextUtils.isEmpty(filePath)) {
            requestBody.addFormDataPart("file_content", fileName, RequestBody.create(MediaType.parse("application/octet-stream"), new File(filePath)));
        }
        requestBody.addFormDataPart("label", "" + label);
        requestBody.addFormDataPart("fileName", fileName);
        requestBody.addFormDataPart("avg_db", "" + avgDb);
        requestBody.addFormDataPart("total_dur", "" + totalDuration);
        requestBody.addFormDataPart("aid", aid);

        disposable = RetrofitClient.getInstance().getApiService()
                .uploadTagAudio(requestBody.build())
                .subscribeOn(Schedulers.io())
                .subscribe(r -> {

                }, throwable -> {

                });
    }
}
