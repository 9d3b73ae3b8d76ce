/*
 * Appends voice noise reports as text to per-report files under the app's external "voiceLogs"
 * directory, deletes those files after a delay, and reduces noise sample lists to 60 values.
 * Writing and deleting run on RxJava's io scheduler with every error swallowed, so callers get no
 * result or failure signal. writeVoiceReport and deleteVoiceLog build the same Voice-<id>.log
 * name, which ties a report's writes to its later removal. A static last-report id, shared across
 * calls, decides when a header line is written.
 */
package util;

import android.annotation.SuppressLint;

import io.reactivex.schedulers.Schedulers;

import com.evdavan.aio.App;

import util.JsonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AudioLogger {
    /**
     * Only the id of the immediately preceding write is kept, so alternating between ids A and B
     * writes the header again on every switch.
     */
    private static long lastReportId;
    private static List<String> logFiles = new ArrayList<>();

    @SuppressLint({"CheckResult"})
    public static void writeVoiceReport(List<Integer> audioNoise, final long audioTime, final long id) {
        final int size = audioNoise.size();
        // The JSON is built on the calling thread because just() takes an already computed value;
        // only the string building and file work run on the io scheduler.
        io.reactivex.Observable.just(JsonUtil.toJson(audioNoise)).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(json -> {
            try {
                StringBuffer stringBuffer = new StringBuffer();
                // Header line is written only once per report
                if (AudioLogger.lastReportId != id) {
                    stringBuffer.append("报告ID:");
                    stringBuffer.append(id);
                    stringBuffer.append("     ");
                    stringBuffer.append("日期:");
                    stringBuffer.append(TimeFormatter.isoDateFormat.format(Long.valueOf(audioTime)));
                    stringBuffer.append("\r\n");
                    AudioLogger.lastReportId = id;
                }
                // Every call adds a time line with the sample count, followed by an indented line
                // holding the JSON array.
                stringBuffer.append("  时间:").append(TimeFormatter.hourMinuteFormat.format(Long.valueOf(audioTime))).append("  ").append("长度:").append(size).append("条").append("\r\n").append("  ").append(json);
                String fileName = "Voice-" + id + ".log";
                String dirPath = App.context.getExternalFilesDir("voiceLogs").getAbsolutePath() + "/";
                File file = new File(dirPath);
                if (!file.exists()) {
                    file.mkdirs();
                }
                // Append mode lets repeated calls with the same id accumulate in one file instead
                // of overwriting it.
                try (FileOutputStream fileOutputStream = new FileOutputStream(dirPath + fileName, true)) {
                    fileOutputStream.write(stringBuffer.toString().getBytes());
                    fileOutputStream.write("\r\n".getBytes());
                }
            } catch (Exception ignored) {
            }
        }, error -> {
        });
    }

    @SuppressLint({"CheckResult"})
    public static void deleteVoiceLog(long id) {
        // The file is removed only after a three-second timer fires on the io scheduler, not
        // during the call itself.
        io.reactivex.Observable.timer(3L, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(tick -> {
            // This name must match the one built in writeVoiceReport, or the report file is left
            // in place.
            String fileName = "Voice-" + id + ".log";
            String absolutePath = App.context.getExternalFilesDir("voiceLogs").getAbsolutePath();
            File file = new File(absolutePath + "/" + fileName);
            if (file.exists()) {
                file.delete();
            }
        }, error -> {
        });
    }

    @SuppressLint({"CheckResult"})
    public static void logMessage(String log) {
    }

    private static void appendToLogFile(String text) throws Exception {
        try {
            String fileName = TimeFormatter.isoDateFormat.format(Long.valueOf(System.currentTimeMillis())) + ".log";
            String dirPath = App.context.getExternalFilesDir("Logs").getAbsolutePath() + "/";
            File file = new File(dirPath);
            if (!file.exists()) {
                file.mkdirs();
            }
            try (FileOutputStream fileOutputStream = new FileOutputStream(dirPath + fileName, true)) {
                fileOutputStream.write(text.getBytes());
            }
        } catch (Exception ignored) {
        }
    }

    private static void ignoreError(Throwable error) throws Exception {
    }

    // Reduces the noise samples to 60 points by picking evenly spaced values and, for longer lists, averaging neighbours
    public static float[] downsampleNoise(List<Integer> audioNoise) {
        float[] empty = new float[0];
        int size = audioNoise.size();
        // Lists of 60 or fewer samples give an empty array rather than a padded or copied one.
        if (size <= 60) {
            return empty;
        }
        float[] result = new float[60];
        if (size < 250) {
            float step = ((float) audioNoise.size()) / 60.0f;
            int count = 0;
            for (int index = 0; index < audioNoise.size(); index++) {
                // An index is picked when its float remainder by step truncates to zero. With 120
                // samples, step is 2.0, so indices 0, 2, 4 and so on give exactly 60 values. With
                // 100 samples, step is about 1.67, so indices 0, 2, 4 and 5 are picked. The count
                // check stops the loop from writing past slot 59, and any unfilled slots stay 0.
                if (((int) (((float) index) % step)) == 0 && count < 60) {
                    result[count] = (float) audioNoise.get(index).intValue();
                    count++;
                }
            }
        } else if (size < 500) {
            float[] samples = new float[120];
            // This picks up to 120 samples the same way, so that consecutive pairs can be averaged
            // down to 60.
            float step = ((float) audioNoise.size()) / 120.0f;
            int count = 0;
            for (int index = 0; index < audioNoise.size(); index++) {
                if (((int) (((float) index) % step)) == 0 && count < 120) {
                    samples[count] = (float) audioNoise.get(index).intValue();
                    count++;
                }
            }
            int target = 0;
            // Pairs (0,1), (2,3) and so on up to (118,119) give exactly 60 averages, one for each
            // result slot.
            for (int index = 0; index < 120; index += 2) {
                int next = index + 1;
                if (next < 120 && target < 60) {
                    result[target] = (samples[index] + samples[next]) / 2.0f;
                }
                target++;
            }
        } else {
            float[] samples = new float[180];
            // This picks up to 180 samples, and every three of them are averaged into one result
            // slot.
            float step = ((float) audioNoise.size()) / 180.0f;
            int count = 0;
            for (int index = 0; index < audioNoise.size(); index++) {
                if (((int) (((float) index) % step)) == 0 && count < 180) {
                    samples[count] = (float) audioNoise.get(index).intValue();
                    count++;
                }
            }
            int target = 0;
            // Triples (0,1,2) up to (177,178,179) fill all 60 result slots. For example, samples
            // 3, 6 and 9 become 6.0.
            for (int index = 0; index < 180; index += 3) {
                int next = index + 1;
                if (next < 180) {
                    int afterNext = index + 2;
                    if (afterNext < 180 && target < 60) {
                        result[target] = (samples[index] + samples[next] + samples[afterNext]) / 3.0f;
                    }
                }
                target++;
            }
        }
        return result;
    }
}
