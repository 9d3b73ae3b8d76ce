/*
 * Moves sleep sections between the server and the local databases. deleteMp3 and deleteSections
 * send blocking Retrofit calls tagged with the encoded device id and report success only when the
 * reply body carries code 200. saveSections turns each fetched RecordDetailsEntity into a
 * SectionModel and decodes its gzip/Base64 sample JSON into ContentValues rows. It then writes the
 * section, its volume data, notes and noise recordings through SampleDbHelper, NoteDbHelper and
 * Mp3DbHelper. Sections with neither samples nor volume JSON are collected and sent back to
 * deleteSections in one call at the end.
 */
package com.evdavan.aio.backup;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;

import app.audio.db.Mp3DbHelper;
import app.audio.db.NoteDbHelper;
import app.audio.db.SampleDbHelper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evdavan.aio.bean.Digest;
import com.evdavan.aio.bean.RecordDetailsEntity;
import com.evdavan.aio.bean.Result;
import com.evdavan.aio.bean.SectionModel;
import com.evdavan.aio.bean.YearTrend;
import com.evdavan.aio.network.RetrofitClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import util.AudioLogger;
import util.DeviceIdUtils;
import util.JsonUtil;
import util.SleepRecordUtils;
import util.SleepTimeRange;
import util.navigation.ContextUtil;
import util.gzip.GzipBase64;

public class SyncHelper {
    public static String TAG = "SyncHelper";

    /**
     * A null or empty url returns false without a request; any exception, network or parsing, also
     * returns false.
     */
    public static boolean deleteMp3(Context context, String url) {
        boolean isOk = false;
        try {
            if (!TextUtils.isEmpty(url)) {
                JsonObject jsonObjArg = new JsonObject();
                jsonObjArg.addProperty("aid", DeviceIdUtils.getEncodedDeviceId(context));
                jsonObjArg.addProperty("filename", url);
                Response<Result<Object>> response = RetrofitClient.getInstance().getApiService().deleteNoises(jsonObjArg)
                        .execute();
                // A failed HTTP status leaves body() null, so both checks are needed before code
                // 200 counts as success.
                if (response.body() != null && response.body().getCode() == 200) {
                    isOk = true;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return isOk;
    }

    /**
     * Sends {"aid", "auto", "sections":[{section_id, app_vcode, section_start_date,
     * section_end_date}]}; an empty list still sends a request with an empty array.
     */
    public static boolean deleteSections(Context context, ArrayList<Digest> sections, int auto) {
        boolean isOk = false;
        try {
            JsonArray jsonArray = new JsonArray();
            for (Digest s : sections) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("section_id", s.section_id);
                jsonObject.addProperty("app_vcode", s.appVcode);
                jsonObject.addProperty("section_start_date", s.section_start_date);
                jsonObject.addProperty("section_end_date", s.section_end_date);
                jsonArray.add(jsonObject);
            }

            JsonObject jsonObjArg = new JsonObject();
            jsonObjArg.addProperty("aid", DeviceIdUtils.getEncodedDeviceId(context));
            jsonObjArg.addProperty("auto", auto);
            jsonObjArg.add("sections", jsonArray);

            Response<YearTrend> response = RetrofitClient.getInstance().getApiService().deleteSections(jsonObjArg)
                    .execute();

            if (response.body() != null && response.body().getCode() == 200) {
                isOk = true;
                // Only when auto is 0 and local digests exist is the trend returned by the server
                // (getTread) written back through updateSectionAllTrend.
                if (auto == 0) {
                    int total = SampleDbHelper.getInstance(context).querySectionAllDigestCount();
                    if (total > 0) {
                        SampleDbHelper.getInstance(context).updateSectionAllTrend(response.body().getTread());
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return isOk;
    }

    public static void saveSections(Context context, List<RecordDetailsEntity> list) {
        // One generator serves the whole loop, so records with appVcode 70 or less get successive
        // ids from it.
        SleepTimeRange sleepTimeRange = new SleepTimeRange(0, 0);
        SampleDbHelper sampleDbHelper = SampleDbHelper.getInstance(context);
        ArrayList<Digest> deletedSections = new ArrayList<>();

        for (RecordDetailsEntity item : list) {
            try {
                SectionModel section = new SectionModel();
                section.appVcode = item.getAppVcode();
                section.sectionStartDate = item.getSectionStartDate();
                section.sectionEndDate = item.getSectionEndDate();

                // A zero appVcode becomes the installed version code; for example 0 becomes 250,
                // which is above 70, so the server's section id is kept.
                if (section.appVcode == 0) {
                    section.appVcode = ContextUtil.getVersionCode(context);
                }

                if (section.appVcode > 70) {
                    section.section_id = item.getSectionId();
                } else {
                    section.section_id = sleepTimeRange.nextId();
                    // The generated id is written back into the item, so the caller's list and the
                    // local rows share the same id.
                    item.setSectionId(section.section_id);
                }

                section.baseDb = item.getBaseDb();
                section.newScore = item.getSectionScore();

                String fileStr = item.getContentFile();
                if (!TextUtils.isEmpty(fileStr)) {
                    // The decoded text must hold {"result":[…]} with min, max, avg, count, date,
                    // duration, channel and base_db on each entry; a missing key throws and the
                    // whole item is skipped, neither saved nor reported for deletion.
                    String decodeContent = GzipBase64.decompress(fileStr);
                    JSONObject jsonObject = new JSONObject(decodeContent);

                    JSONArray jsonSamples = (JSONArray) jsonObject.get("result");
                    for (int j = 0; j < jsonSamples.length(); j++) {
                        ContentValues cv = new ContentValues();
                        JSONObject jsonObject1 = (JSONObject) jsonSamples.get(j);

                        float min = (float) jsonObject1.getDouble("min");
                        float max = (float) jsonObject1.getDouble("max");
                        float avg = (float) jsonObject1.getDouble("avg");

                        long sampleCount = jsonObject1.getLong("count");
                        long date = jsonObject1.getLong("date");
                        long duration = jsonObject1.getLong("duration");
                        int channel = (int) jsonObject1.getLong("channel");
                        float baseDb = (float) jsonObject1.getDouble("base_db");

                        // -1 marks an acceleration value that is absent or null in the JSON.
                        float accMaxDx = -1, accMaxDy = -1, accMaxDz = -1;
                        if (jsonObject1.has("acc_max_dx") && !isNullValue(jsonObject1, "acc_max_dx")) {
                            accMaxDx = (float) jsonObject1.getDouble("acc_max_dx");
                        }

                        if (jsonObject1.has("acc_max_dy") && !isNullValue(jsonObject1, "acc_max_dy")) {
                            accMaxDy = (float) jsonObject1.getDouble("acc_max_dy");
                        }

                        if (jsonObject1.has("acc_max_dz") && !isNullValue(jsonObject1, "acc_max_dz")) {
                            accMaxDz = (float) jsonObject1.getDouble("acc_max_dz");
                        }

                        cv.put("min", min);
                        cv.put("max", max);
                        cv.put("avg", avg);
                        cv.put("count", sampleCount);
                        cv.put("date", date);
                        cv.put("duration", duration);
                        cv.put("channel", channel);
                        cv.put("base_db", baseDb);
                        cv.put("acc_max_dx", accMaxDx);
                        cv.put("acc_max_dy", accMaxDy);
                        cv.put("acc_max_dz", accMaxDz);
                        cv.put("new_score", section.newScore);
                        cv.put("app_vcode", section.appVcode);

                        section.samples.add(cv);
                        // Each sample overwrites this field, so after the loop it holds the last
                        // sample's base_db instead of the entity's value.
                        section.baseDb = baseDb;
                    }
                }

                // Every record saved here gets mark -1 and a sample-id range of 0 to 0.
                section.mark = -1;
                section.startSampleId = 0;
                section.endSampleId = 0;
                section.sectionRatings = 0;
                section.durationGoal = item.getDurGoal();
                section.fallAsleepDuration = -1;
                section.fallAsleepDuration = item.getDurFallSleep();
                section.factors = item.getSectionFactors();
                section.customFactors = item.getSectionCustomFactors();
                section.sectionRatings = item.getSectionRatings();
                section.newScore = item.getSectionScore();

                section.percent = item.getPercent();
                section.volumeJson = item.getVolumeJson();

                // A section is stored only with decoded samples or non-empty volume JSON;
                // otherwise it is queued for server deletion.
                if (!section.samples.isEmpty() || !TextUtils.isEmpty(section.volumeJson)) {
                    //插入section
                    sampleDbHelper.insertSectionFull(
                            section.section_id, section.sectionStartDate, section.sectionEndDate, section.mark,
                            section.startSampleId, section.endSampleId, section.factors, section.customFactors,
                            section.sectionRatings, section.appVcode, section.durationGoal, section.fallAsleepDuration,
                            -1, section.newScore, 2, -10);

                    //保存数据
                    if (!section.samples.isEmpty()) {
                        //处理section的volume相关
                        SleepRecordUtils.buildSectionBars(context, section);
                        //记录下构造完成的json
                        section.volumeJson = JsonUtil.gson.toJson(section.volumeBars);
                    }

                    // When samples exist, volumeJson is the one just rebuilt from them and
                    // replaces the server's; otherwise the server's value is stored.
                    sampleDbHelper.updateSectionVolume(
                            section.section_id, section.percent, section.volumeJson, section.baseDb, section.fallAsleepDuration);

                    //处理备注相关
                    if (item.getNoteOther() != null && !TextUtils.isEmpty(item.getNoteOther())) {
                        String noteOther = item.getNoteOther();
                        NoteDbHelper.getInstance(context).saveText(section.section_id, noteOther);
                    }

                    // Each note entry is saved as an action with its id and count under this
                    // section.
                    if (item.getNote() != null && !item.getNote().isEmpty()) {
                        List<RecordDetailsEntity.NoteEntity> noteList = item.getNote();
                        for (RecordDetailsEntity.NoteEntity note : noteList) {
                            NoteDbHelper.getInstance(context).saveAction(section.section_id, note.getId(), note.getCnt());
                        }
                    }

                    //处理噪音录音相关
                    Mp3DbHelper mp3DbHelper = Mp3DbHelper.getInstance(context);
                    // Each noise becomes an mp3 row tied to the section; with appVcode below 200 a
                    // separate mapping row is also added, for example 150 gives both rows and 250
                    // only the first.
                    List<RecordDetailsEntity.NoiseEntity> noiseList = item.getNoise();
                    for (RecordDetailsEntity.NoiseEntity dbEntity : noiseList) {
                        long mp3Id = mp3DbHelper.insertMp3Full(dbEntity.getFileName(), dbEntity.getFileSize(),
                                dbEntity.getCreateDate(), dbEntity.getTotalDur(), dbEntity.getAvgDb(),
                                dbEntity.getFileUrl(), -1, 0, true,
                                "[]", dbEntity.getLabelIndex(), section.section_id, 1);
                        if (section.appVcode < 200) {
                            mp3DbHelper.insertMp3SecMap(mp3Id, section.section_id);
                        }
                    }
                } else {
                    AudioLogger.logMessage(section.section_id + ">>报告无效");
                    Digest d = new Digest();
                    d.section_id = section.section_id;
                    d.appVcode = section.appVcode;
                    d.section_start_date = section.sectionStartDate;
                    d.section_end_date = section.sectionEndDate;
                    deletedSections.add(d);
                }

            } catch (Exception e) {
                // Errors are handled per item, so one bad record does not stop the rest of the
                // list.
                e.printStackTrace();
                Logger.e(e.getMessage());
            }
        }

        // All invalid sections go out in one request with auto 0, so the local trend may be
        // refreshed from the reply.
        if (!deletedSections.isEmpty()) {
            SyncHelper.deleteSections(context, deletedSections, 0);
        }
    }

    /**
     * True for Java null, JSONObject.NULL, or any value whose text is "null" in any case, such as
     * the string "NULL"; get throws on an absent key, so callers test has() first.
     */
    private static boolean isNullValue(JSONObject jsonObject, String key) throws JSONException {
        final Object object = jsonObject.get(key);
        return object == null || object == JSONObject.NULL || object.toString().equalsIgnoreCase("null");
    }

    /**
     * Returns defaultValue when the column is missing or the read fails, and also when the stored
     * value is zero or negative; for example 0 with default 5 gives 5. The cursor must be on a
     * row.
     */
    @SuppressLint("Range")
    public static long getLongSafely(Cursor cursor, String name, long defaultValue) {
        long res = defaultValue;
        try {
            res = cursor.getLong(cursor.getColumnIndex(name));
            if (res <= 0) {
                res = defaultValue;
            }
        } catch (Throwable e) {
        }
        return res;
    }

}
