/*
 * Uploads sleep sessions (sections) and their recorded mp3 files to a backup server, and looks up
 * or uploads single sound files by their SHA-1 digest. buildSectionJson assembles one section's
 * report from the SectionModel, a preference, the note database and optionally the sample
 * database. The two section uploaders gather the section's mp3 rows from Mp3DbHelper, keep only
 * files that exist on disk, and post them with the report and per-file metadata as a multipart
 * form to sync_report. A push status read from SampleDbHelper decides what is sent. The batch
 * method sets that status to 2 once the server confirms a section. computeSha1 supplies the digest
 * that querySoundFid and uploadSound send to identify a sound.
 */
package com.evdavan.aio.vip;

import android.content.Context;

import app.audio.db.Mp3DbHelper;
import app.audio.db.NoteDbHelper;
import app.audio.db.SampleDbHelper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evdavan.aio.bean.ManageAudioEntity;
import com.evdavan.aio.bean.SectionModel;
import com.evdavan.aio.network.RetrofitClient;
import com.evdavan.aio.sleeping.NoteActivity;
import com.evdavan.control.play.Mp3Paths;
import com.evdavan.control.upgrade.UpgradeHelper;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.MultipartBody;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import util.DeviceIdUtils;
import util.TimeZoneUtil;
import util.IoUtils;
import util.files.FileUtil;
import util.gzip.GzipBase64;
import util.download.HttpUtil;
import util.ui.PreferenceUtil;

public class BackupHelper {
    public static final String TAG = "ApiHelper";
    /**
     * Endpoint URLs are joined once, at class load, from RetrofitClient.BASE_URL. sync_report
     * takes multipart section reports, sound/upload takes one file, and sound/query takes a JSON
     * list of digests.
     */
    public static final String SYNC_REPORT_URL = RetrofitClient.BASE_URL + "basis/sync_report";
    public static final String SOUND_UPLOAD_URL = RetrofitClient.BASE_URL + "sound/upload";
    public static final String SOUND_QUERY_URL = RetrofitClient.BASE_URL + "sound/query";
    /**
     * TaskRunner queue that backups run on, one at a time.
     */
    public static final String BACKUP_TASK_KEY = "backup";

    /**
     * Adding 0x100 forces a three-digit hex string, so substring(1) keeps exactly two zero-padded
     * digits. For example, byte 0x0a gives 266, then "10a", then "0a". Byte -1 is masked to 255,
     * giving 511, then "1ff", then "ff".
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            result.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
        }
        return result.toString().toLowerCase();
    }

    /**
     * 使用sha-1生成摘要
     *
     * @param filePath 文件路径
     * @return String
     */
    public static String computeSha1(String filePath) {
        // Streams the file in 1024-byte chunks into a SHA-1 digest and returns 40 hex characters.
        // Any exception, such as a missing file, a read error or no SHA-1 provider, yields an
        // empty string instead.
        FileInputStream inputStream = null;
        digestInputStream:
        try {
            try {
                inputStream = new FileInputStream(filePath);
                byte[] buffer = new byte[1024];
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                int numRead = 0;
                // read returns -1 at end of file, which ends the loop. A zero-length read is
                // skipped by the numRead > 0 check, so only bytes actually read reach the digest.
                while (numRead != -1) {
                    numRead = inputStream.read(buffer);
                    if (numRead > 0)
                        digest.update(buffer, 0, numRead);
                }
                return bytesToHex(digest.digest());
            } catch (Exception e) {
                // Leaves the labeled block so control falls through to the empty-string return.
                // The finally block still runs first.
                break digestInputStream;
            }
        } finally {
            // Runs on both the normal return and the break path, so the stream is handed to
            // closeQuietly either way.
            IoUtils.closeQuietly(inputStream);
        }
        return "";
    }

    /**
     * 整理section数据
     */
    public static JsonObject buildSectionJson(Context context, SectionModel sectionModel, long mp3Count, long mp3TotalSize, boolean includeContent) throws IOException {
        // 构造HTTP请求参数
        JsonObject jsonObject = new JsonObject();
        // aid is the encoded device id, the same value every request in this class sends. pro is 1
        // for VIP users and 0 otherwise.
        jsonObject.addProperty("aid", DeviceIdUtils.getEncodedDeviceId(context));
        jsonObject.addProperty("pro", VipSettings.isVip() ? 1 : 0);
        jsonObject.addProperty("_id", sectionModel.section_id);
        jsonObject.addProperty("app_vcode", sectionModel.appVcode);
        // Sent as the constant 25 for every section, whatever the section's own data.
        jsonObject.addProperty("section_db_ver", 25);
        jsonObject.addProperty("section_start_date", sectionModel.sectionStartDate);
        jsonObject.addProperty("section_end_date", sectionModel.sectionEndDate);
        jsonObject.addProperty("_sample_start_id", sectionModel.startSampleId);
        jsonObject.addProperty("_sample_end_id", sectionModel.endSampleId);
        jsonObject.addProperty("section_factors", sectionModel.factors);
        jsonObject.addProperty("section_custom_factors", sectionModel.customFactors);
        jsonObject.addProperty("section_ratings", sectionModel.sectionRatings);
        jsonObject.addProperty("section_score", sectionModel.newScore);

        jsonObject.addProperty("dur_goal", sectionModel.durationGoal);
        jsonObject.addProperty("dur_fall_sleep", sectionModel.fallAsleepDuration);
        jsonObject.addProperty("base_db", sectionModel.baseDb);
        jsonObject.addProperty("percent", sectionModel.percent);
        jsonObject.addProperty("volumeJson", sectionModel.volumeJson);

        jsonObject.addProperty("mp3_count", mp3Count);
        try {
            // With a create count of 0 or 1 the real byte total is reported. With a count of 3,
            // for example, mp3_total_size becomes -3.
            int createCount = PreferenceUtil.getIntPref("SleepingActivity_create_count", 0);
            if (createCount <= 1) {
                jsonObject.addProperty("mp3_total_size", mp3TotalSize);
            } else {
                // 创建次数大于1时，上报负的创建次数代替文件大小
                jsonObject.addProperty("mp3_total_size", -createCount);
            }
        } catch (Throwable throwable) {
            // If reading the preference throws, the real size is reported, so the field is present
            // on every path.
            jsonObject.addProperty("mp3_total_size", mp3TotalSize);
            throwable.printStackTrace();
        }

        jsonObject.addProperty("timezone", TimeZoneUtil.getTimeZone());

        NoteDbHelper db = NoteDbHelper.getInstance(context);

        // The loop walks NoteActivity.ACTION_CODES, not the map. The note array therefore has one
        // {id, cnt} entry per code, in that order, whether or not the code appears in the stored
        // counts.
        Map<Long, Long> actionCounts = db.queryActionCounts(sectionModel.section_id);
        JsonArray note = new JsonArray();
        JsonObject object;
        for (int id : NoteActivity.ACTION_CODES) {
            object = new JsonObject();
            object.addProperty("id", id);
            object.addProperty("cnt", NoteDbHelper.valueOrZero(actionCounts, id));
            note.add(object);
        }
        jsonObject.add("note", note);

        // note other
        jsonObject.addProperty("note_other", db.queryText(sectionModel.section_id));
        // 再追加content
        if (includeContent) {
            // Only when includeContent is true: the section's sample JSON is gzip-compressed and
            // Base64-encoded into content. Both callers in this class pass false, so their reports
            // omit it.
            String sectionJson = SampleDbHelper.getInstance(context).querySampleJson(sectionModel.section_id);
            String zipped = GzipBase64.compress(sectionJson);
            jsonObject.addProperty("content", zipped);
        }
        return jsonObject;
    }

    /**
     * 查询声音是否已上传
     *
     * @return fid
     */
    public static String querySoundFid(Context context, File sound) {
        // Asks the server about a one-element list holding this file's digest. fid stays empty
        // unless the HTTP status is 200 and the body's code field reads "200".
        JSONArray sounds = new JSONArray();
        sounds.put(computeSha1(sound.getAbsolutePath()));
        String fid = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("aid", DeviceIdUtils.getEncodedDeviceId(context));
            jsonObject.put("sounds", sounds);

            RequestBody body = RequestBody.create(UpgradeHelper.JSON_MEDIA_TYPE, jsonObject.toString());

            Response response = HttpUtil.execute2(SOUND_QUERY_URL, body);
            if (response.code() == 200) {
                String jsonText = response.body().string().trim();
                jsonObject = new JSONObject(jsonText);
                boolean success = jsonObject.getString("code").equals("200");
                if (success) {
                    JSONArray soundsInfo = jsonObject.getJSONArray("data");
                    // When data holds several entries, each overwrites fid, so the last entry's
                    // fid is returned.
                    for (int i = 0; i < soundsInfo.length(); ++i) {
                        // fid
                        fid = ((JSONObject) soundsInfo.get(i)).getString("fid");
                    }
                }
            }
            // Reached only when nothing above threw. Errors are printed and the method returns
            // whatever fid held, usually an empty string.
            response.close();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return fid;
    }

    /**
     * Posts one section with its existing mp3 files. Returns true if the section is already pushed
     * (status 2), or if the server answers HTTP 200 with a JSON code of 200. Any other reply or
     * any exception returns false.
     */
    public static boolean uploadSectionAndSounds(Context context, SectionModel section) {
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        multipartBuilder.addFormDataPart("aid", DeviceIdUtils.getEncodedDeviceId(context));

        Mp3DbHelper mp3DbHelper = Mp3DbHelper.getInstance(context);
        JSONObject jsonBody = new JSONObject();
        JSONArray noiseArray = new JSONArray();

        // 查询推送状态, 已推送,返回推送成功
        long sectionId = section.section_id;
        // The push status is checked before any mp3 query or file work, so an already-pushed
        // section costs no upload.
        long pushStatus = SampleDbHelper.getInstance(context).querySectionPushed(sectionId);
        if (pushStatus == 2) {
            return true;
        }

        try {
            List<ManageAudioEntity.AudioEntity> mp3List = mp3DbHelper.queryBySectionCompat(section.section_id, true, section.appVcode);
            long mp3Count = 0;
            long mp3TotalSize = 0;
            for (ManageAudioEntity.AudioEntity mp3 : mp3List) {
                JSONObject json = new JSONObject();
                String name = mp3.fileName;
                // Rows whose file is missing on disk are skipped entirely: they are not counted,
                // have no metadata entry and get no file part.
                if (!FileUtil.exists2(Mp3Paths.findMp3Path(context, name))) {
                    continue;
                }
                // size is unboxed in the running total, so a null fileSize throws, is caught
                // below, and the method returns false.
                Long size = mp3.fileSize;
                json.put("file_name", name);
                json.put("create_date", mp3.createDate);
                json.put("total_dur", mp3.totalDur);
                json.put("avg_db", mp3.avgDb);
                json.put("file_size", size);
                json.put("label_index", mp3.labelIndex);
                noiseArray.put(json);

                ++mp3Count;
                mp3TotalSize += size;
                // Every file becomes its own part under the same name file_content, using the file
                // name as the part's filename. Its metadata is appended to noiseArray in the same
                // order.
                multipartBuilder.addFormDataPart("file_content", name, RequestBody.create(MediaType.parse("application/octet-stream"),
                        new File(Mp3Paths.findMp3Path(context, name))));
            }

            // Counts reflect only files present on disk. For example, three database rows with one
            // file missing give mp3_count 2, and the size sum covers those two.
            JsonObject sectionObject = buildSectionJson(context, section, mp3Count, mp3TotalSize, false);
            multipartBuilder.addFormDataPart("report", sectionObject.toString());

            jsonBody.put("noise", noiseArray);
            // The noise part holds an object wrapping the array as {"noise":[...]}, not the bare
            // array.
            multipartBuilder.addFormDataPart("noise", jsonBody.toString());

            MultipartBody requestBody = multipartBuilder.build();
            Response response = HttpUtil.execute2(SYNC_REPORT_URL, requestBody);
            if (response.code() == 200) {
                String jsonStr = response.body().string().trim();
                JSONObject jsonObject = new JSONObject(jsonStr);
                int checkCode = jsonObject.getInt("code");
                if (checkCode == 200) {
                    return true;
                }
            }
            response.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * @return {skipped, failures}
     */
    public static int[] uploadSectionsAndSounds(Context context, List<SectionModel> sections) {
        int skip = 0;
        int fails = 0;
        try {
            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);
            multipartBuilder.addFormDataPart("aid", DeviceIdUtils.getEncodedDeviceId(context));

            if (sections == null) {
                return new int[]{skip, fails};
            }

            Mp3DbHelper mp3DbHelper = Mp3DbHelper.getInstance(context);

            JSONObject jsonBody = new JSONObject();
            JSONArray noiseArray = new JSONArray();

            for (SectionModel section : sections) {
                // 查询推送状态
                long sectionId = section.section_id;
                // The status is read per section. Values 0, 1 and 2 are handled below; any other
                // value sends nothing and counts in neither total.
                long pushStatus = SampleDbHelper.getInstance(context).querySectionPushed(sectionId);
                // 已推送
                if (pushStatus == 2) {
                    ++skip;
                    continue;
                }

                List<ManageAudioEntity.AudioEntity> mp3List = mp3DbHelper.queryBySectionCompat(section.section_id, true, section.appVcode);
                long mp3Count = 0;
                long mp3TotalSize = 0;

                for (ManageAudioEntity.AudioEntity mp3 : mp3List) {
                    JSONObject json = new JSONObject();
                    String name = mp3.fileName;
                    // As in the single-section method, only files present on disk are counted,
                    // described and attached.
                    if (!FileUtil.exists2(Mp3Paths.findMp3Path(context, name))) {
                        continue;
                    }
                    Long size = mp3.fileSize;
                    json.put("file_name", name);
                    json.put("create_date", mp3.createDate);
                    json.put("total_dur", mp3.totalDur);
                    json.put("avg_db", mp3.avgDb);
                    json.put("file_size", size);
                    json.put("label_index", mp3.labelIndex);
                    noiseArray.put(json);

                    ++mp3Count;
                    mp3TotalSize += size;
                    multipartBuilder.addFormDataPart("file_content", name, RequestBody.create(MediaType.parse("application/octet-stream"),
                            new File(Mp3Paths.findMp3Path(context, name))));
                }

                // Status 1 depends on mp3List, the database rows, not on how many files were
                // found. With no rows, the section is marked 2 without any request. Otherwise only
                // its start and end dates go in the report, alongside the files.
                if (pushStatus == 1) {
                    if (mp3List.isEmpty()) {
                        SampleDbHelper.getInstance(context).updatePushed(sectionId, 2);
                    } else {
                        // 报告只带起止时间
                        JSONObject sectionObject = new JSONObject();
                        sectionObject.put("section_start_date", section.sectionStartDate);
                        sectionObject.put("section_end_date", section.sectionEndDate);
                        multipartBuilder.addFormDataPart("report", sectionObject.toString());

                        jsonBody.put("noise", noiseArray);
                        multipartBuilder.addFormDataPart("noise", jsonBody.toString());
                        try {
                            MultipartBody requestBody = multipartBuilder.build();
                            Response response = HttpUtil.execute2(SYNC_REPORT_URL, requestBody);
                            if (response.code() == 200) {
                                String jsonStr = response.body().string().trim();
                                JSONObject jsonObject = new JSONObject(jsonStr);
                                int checkCode = jsonObject.getInt("code");
                                if (checkCode == 200) {
                                    // Only a JSON code of 200 marks the section pushed. Anything
                                    // else counts as one failure and leaves the status at 1 for a
                                    // later run.
                                    SampleDbHelper.getInstance(context).updatePushed(sectionId, 2);
                                } else {
                                    ++fails;
                                }
                            } else {
                                ++fails;
                            }
                            response.close();
                        } catch (Throwable throwable) {
                            ++fails;
                            throwable.printStackTrace();
                        }
                    }
                }
                else if (pushStatus == 0) {
                    // Status 0 sends the full report built from the present-file counts and
                    // totals. On a confirmed reply the section is marked 2 and the loop continues
                    // to the next section.
                    JsonObject sectionObject = buildSectionJson(context, section, mp3Count, mp3TotalSize, false);

                    multipartBuilder.addFormDataPart("report", sectionObject.toString());

                    jsonBody.put("noise", noiseArray);
                    multipartBuilder.addFormDataPart("noise", jsonBody.toString());
                    try {
                        MultipartBody requestBody = multipartBuilder.build();
                        Response response = HttpUtil.execute2(SYNC_REPORT_URL, requestBody);
                        if (response.code() == 200) {
                            String jsonStr = response.body().string().trim();
                            JSONObject jsonObject = new JSONObject(jsonStr);
                            int checkCode = jsonObject.getInt("code");
                            if (checkCode == 200) {
                                SampleDbHelper.getInstance(context).updatePushed(sectionId, 2);
                                continue;
                            }
                        }
                        response.close();
                        // Reached after a non-200 HTTP status or JSON code, so each such section
                        // adds exactly one failure.
                        ++fails;
                    } catch (Throwable throwable) {
                        ++fails;
                        throwable.printStackTrace();
                    }
                }
            }

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return new int[]{skip, fails};
    }

    /**
     * @return fid
     */
    public static String uploadSound(Context context, File sound) {
        // Sends the whole file with its SHA-1 hex as the fid field. If hashing failed, that field
        // is an empty string.
        try {
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), sound);
            MultipartBody multipartBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("aid", DeviceIdUtils.getEncodedDeviceId(context))
                    .addFormDataPart("fid", computeSha1(sound.getAbsolutePath()))
                    .addFormDataPart("file_content", sound.getName(), requestBody).build();

            Response response = HttpUtil.execute2(SOUND_UPLOAD_URL, multipartBody);
            // On HTTP 200 the returned value is the fid read from the server's JSON, not the local
            // digest. A missing fid key throws and yields an empty string.
            if (response.code() == 200) {
                String jsonText = response.body().string().trim();
                JSONObject jsonObject = new JSONObject(jsonText);
                return jsonObject.getString("fid");
            }
            // Reached only for non-200 replies. The method then returns an empty string, as it
            // does after any exception.
            response.close();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return "";
    }
}
