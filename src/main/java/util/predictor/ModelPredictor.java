/*
 * Classifies a decoded audio recording as snore, noise, speech, quiet speech or other. predictMp3
 * drives a chain of callbacks. convertMp3ToPcm decodes the MP3 to a PCM file, and decodePcm cuts
 * that file into 15600-sample mono slices. predictPcm normalizes each slice and runs the audio
 * classifier on it, and collectResult appends it to a list shared by all slices of the file. When
 * the last full slice arrives, calcLabelIndex votes over the per-slice classes from classifySlice
 * and the listener receives the final label.
 */
package util.predictor;

import android.content.Context;

import com.reinhard.wcvcodec.WcvCodec;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import kotlin.Pair;

import util.IoUtils;
import util.ui.PreferenceUtil;

/**
 * MP3 文件预测
 */
public class ModelPredictor {

    private static final String TAG = "ModelPredictor";

    final public static String MODEL_FILE_NAME = "model_v8.1.tflite";
    final public static String TOP_N_KEY = "key_snore_in_top_n";

    /**
     * 每个片区的采样数
     */
    final public static int SLICE_SAMPLES = 15600;   // 15600, 0.975
    final public static float HIGH_CONFIDENCE = 0.975f;   // 15600, 0.975

    final public static int SAMPLE_RATE = 16000;
    final public static int SLICE_LENGTH = SLICE_SAMPLES; // 15600, 0.975s

    final public static int BYTES_PER_FRAME = 4;//  2bytes, left, right, total 4
    /**
     * Each slice keeps one sample per 4-byte frame, so one slice spans 15600 * 4 = 62400 bytes of
     * the PCM file.
     */
    final public static int BYTES_PER_SLICE = SLICE_LENGTH * BYTES_PER_FRAME;//  15600 * 4 bytes, total 62400

    /**
     * 预测结果;
     */
    final public static int RESULT_SNORE = 0;
    /**
     * Worked values: NOISE is 500 and SPEECH_QUIET is 502, so all five result codes are distinct
     * from SNORE 0, OTHER 1 and SPEECH 2.
     */
    final public static int RESULT_NOISE = RESULT_SNORE + 500;  // 环境音, Snort, Breathing, Foghorn, Television
    final public static int RESULT_SPEECH = 2;
    final public static int RESULT_SPEECH_QUIET = RESULT_SPEECH + 500;  // 说话,但准确度低;
    final public static int RESULT_OTHER = 1;

    /**
     * With the value 2, a "Speech" label counts only at positions 0 and 1 of a slice's label list.
     */
    final public static long MIN_SPEECH_INDEX = 2; //index<MIN_SPEECH_INDEX , valid pick
    final public static float MIN_SPEECH_ACC = 0.15f; // acc>=MIN_SPEECH_ACC , valid speech

    /**
     * 夜间打呼噜判定检测 TopN;
     */
    final public static long SNORE_TOP_N = loadTopN(3);

    /**
     * Appends every slice result and then fires the listener once the slice whose index reaches
     * sliceCount arrives. Because decodePcm numbers slices from 1, that is the last full slice. If
     * sliceCount is 0, no slice is produced and the listener never fires.
     */
    public static void collectResult(PredictPcmRes res, List<PredictPcmRes> resultList, CollectListener collectListener) {
        resultList.add(res);
        if (res.sliceIndex >= res.sliceCount) {
            if (collectListener != null) {
                collectListener.onCollected();
            }
        }
    }

    /**
     * 预测结果得到的标签
     */
    public static long calcLabelIndex(List<PredictPcmRes> result) {
        // An empty list gives validHalf 0 and all counts 0, so the result falls through to
        // RESULT_OTHER.
        int resultSize = result.size();
        int snoreCount = 0, noiseCount = 0, speechCount = 0, quietSpeechCount = 0;
        for (int i = 0; i < resultSize; i++) {
            PredictPcmRes predictRes = result.get(i);
            // classifySlice returns the result codes as floats, so the comparisons below match
            // their exact integer values.
            float maxAcc = classifySlice(predictRes.labelAcc.getFirst(), predictRes.labelAcc.getSecond());
            if (maxAcc == RESULT_SNORE) {
                snoreCount++;
            } else if (maxAcc == RESULT_OTHER) {
                // 其他类别不计数
            } else if (maxAcc == RESULT_SPEECH) {
                speechCount++;
            } else if (maxAcc == RESULT_SPEECH_QUIET) {
                quietSpeechCount++;
            } else {
                noiseCount++;
            }
        }
        // This is integer half, so a majority must be strict. With 5 slices, validHalf is 2: 3
        // snore slices give SNORE, but 2 snore slices give NOISE.
        int validHalf = resultSize / 2;
        if (snoreCount > validHalf) {
            return RESULT_SNORE;
        } else if (snoreCount > 0 || noiseCount > 0) {
            return RESULT_NOISE;
        } else if (speechCount > validHalf) {
            return RESULT_SPEECH;
        } else if (speechCount > 0 || quietSpeechCount > 0) {
            return RESULT_SPEECH_QUIET;
        }
        return RESULT_OTHER;
    }

    /**
     * 根据推荐结果classifySlice 判定结果类别,参考 RESULT_SNORE =0 ;
     *
     * @param labels  分别代表10个音频预测标签
     * @param confs 分别代表上述10个音频预测标签,对应的预测结果准确度;
     */
    public static float classifySlice(ArrayList<String> labels, ArrayList<Float> confs) {
        int snoreCount = 0, noiseCount = 0, speechCount = 0, quietSpeechCount= 0; // 依次为 snoring,环境音,说话,低准确度说话
        // Checks at most the first 10 label/confidence pairs and stops at the shorter list. If
        // either list is null, the loop is skipped and the result is OTHER.
        for (int i = 0; labels != null && i < labels.size() && confs != null && i < confs.size() && i < 10; i++) {
            String label = labels.get(i);
            if ("Snoring".equals(label)) {
                // "Snoring" counts as snore only within the first SNORE_TOP_N positions (3 by
                // default). Further down the list it still counts as noise, whereas the other
                // noise labels are ignored beyond top N.
                if (i < SNORE_TOP_N) {
                    snoreCount++;
                } else {
                    noiseCount++;
                }
            } else if ("Snort".equals(label) || "Breathing".equals(label)
                    || "Foghorn".equals(label) || "Television".equals(label)) {
                if (i < SNORE_TOP_N) {
                    noiseCount++;
                }
            } else if ("Speech".equals(label)) {
                if (i < MIN_SPEECH_INDEX) {
                    // Example: "Speech" at position 1 with confidence 0.1 is below 0.15, so it
                    // counts as quiet speech rather than speech.
                    if (confs.get(i) >= MIN_SPEECH_ACC) {
                        speechCount++;
                    } else {
                        quietSpeechCount++;
                    }
                }
            }
        }
        // Priority is snore > noise > speech > quiet speech > other. For example, labels ["Speech"
        // 0.4, "Snoring", ...] with N = 3 give SNORE, because one snore hit outranks the speech
        // hit.
        return snoreCount > 0 ? RESULT_SNORE
                : (noiseCount > 0 ? RESULT_NOISE : (speechCount > 0 ? RESULT_SPEECH : (quietSpeechCount>0 ? RESULT_SPEECH_QUIET : RESULT_OTHER)));
    }

    /**
     * 将pcm文件逐帧转换成Amplitude,并通过回调发送结果;
     */
    public static void decodePcm(final String pcmUri, final PcmResultListener pcmResultListener) {
        FileInputStream fs = null;
        File pcmFile = null;
        try {
            final ArrayList<PredictPcmRes> result = new ArrayList<>();
            pcmFile = new File(pcmUri);
            fs = new FileInputStream(pcmFile);
            String pcmName = pcmFile.getName();
            // Keeps only the last 15 characters of the file name, which are used in the log text.
            pcmName = pcmName.substring(Math.max(0, pcmName.length() - 15), pcmName.length());
            long totalBytes = pcmFile.length();  // total/4/8000 = s
            // 0.975s 一个片区
            Short[] pcmShorts = new Short[SLICE_SAMPLES];
            // Integer division, so a trailing partial slice is not counted. For example, 130000
            // bytes gives sliceCnt 2.
            long sliceCnt = totalBytes / BYTES_PER_SLICE;
            int bytesRead = 0;
            byte[] buffer = new byte[2];
            int idx = 0; // 已读取的字节数
            int sampleIdx = 0;
            int sliceIdx = 0;
            // Reads two bytes at a time, and idx accumulates the bytes actually read.
            while ((bytesRead = fs.read(buffer, 0, buffer.length)) != -1) {
                if (idx <= 10) {
                    String idxMsg = "decodePcm, idx=" + idx + ", totalBytes=" + totalBytes + ", pcmName=" + pcmName;
                }
                ByteBuffer wrap = ByteBuffer.wrap(buffer);
                wrap.order(ByteOrder.LITTLE_ENDIAN);
                // Decodes the two bytes as a little-endian signed 16-bit sample.
                short value = wrap.getShort();
                // 减少帧;
                if (idx % 4 == 0) {
                    // The condition idx % 4 == 0 keeps only the first sample of each 4-byte frame
                    // (the left channel per BYTES_PER_FRAME) and drops the second, so one slice
                    // spans 15600 kept samples.
                    int nextSampleIdx = sampleIdx + 1;
                    pcmShorts[sampleIdx % SLICE_SAMPLES] = value;
                    // 0,4,8  ; 16000 * 0.975 * 4 /4  = 15600
                    if (nextSampleIdx % SLICE_SAMPLES == 0) {
                        // Example: 124800 bytes gives sliceCnt 2, and slices fire after kept
                        // samples 15600 and 31200 with sliceIdx 1 and 2. Samples past the last
                        // full slice never produce a result.
                        sliceIdx++;
                        if (pcmResultListener != null) {
                            PredictPcmRes res = new PredictPcmRes();
                            res.pcmUri = pcmUri;
                            // The same array is handed to every slice and refilled in place, so
                            // its contents match a slice only while that slice's callback runs.
                            res.pcmShorts = pcmShorts;
                            res.sliceIndex = sliceIdx;
                            res.sliceCount = sliceCnt;
                            String resMsg = "TFL::predictMp3, decodePcm, " + res.sliceIndex + " / " + res.sliceCount;
                            // The callback runs before the next read, so prediction and collection
                            // of this slice finish before the buffer is overwritten.
                            pcmResultListener.onPcmResult(res, result);
                        }
                    }
                    sampleIdx = nextSampleIdx;
                }
                idx += bytesRead;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fs != null) {
                IoUtils.closeQuietly(fs);
            }
            if (pcmFile != null) {
                // The PCM file is deleted whether decoding finished or threw.
                pcmFile.delete();
            }
        }
    }

    /**
     * 音频预测
     */
    public static void predictPcm(PredictPcmRes predictPcmRes, Context context, PredictPcmListener predictPcmListener) {
        try {
            Short[] pcmShorts = predictPcmRes.pcmShorts;
            String lengthMsg = "TFL::predictPcm, pcm length = " + pcmShorts.length;
            float[] pcmFloats = new float[pcmShorts.length];
            final float NORMALIZATION_FACTOR = 32768.0f; // Short.MAX_VALUE + 1
            for (int i = 0; i < pcmShorts.length; i++) {
                // Null entries are treated as silence.
                float val = 1.0f * (pcmShorts[i] != null ? pcmShorts[i] : 0);
                // Dividing by 32768 maps samples into [-1, 1). For example, -32768 becomes -1.0
                // and 16384 becomes 0.5.
                pcmFloats[i] = val / NORMALIZATION_FACTOR;
            }
            predictPcmRes.normalizedFloats = pcmFloats;
            // A new classifier is built for every slice, and classify fills labelAcc, which
            // classifySlice reads later.
            AudioClassifier tflClassifier = new AudioClassifier(context, false);
            predictPcmRes.labelAcc = tflClassifier.classify(pcmFloats);
            if (predictPcmListener != null) {
                predictPcmListener.onSuccess();
            }
        } catch (Exception e) {
            // On failure the listener is not called, so collectResult never sees this slice. If it
            // was the last slice, onPrediction does not fire.
            e.printStackTrace();
        }
    }


    /**
     * 按比例放大音量,上限 32767;
     */
    public static short[] applyGain(short[] buffer, float restore) {
        try {
            long start = System.currentTimeMillis();
            for (int i = 0; i < buffer.length; i++) {
                float current = buffer[i];
                // Scales in place and clamps to the 16-bit range. With restore 2, a sample of
                // 20000 becomes 32767 and -20000 becomes -32768, and the same array is returned.
                int gain = Math.max(Math.min((int) (current * restore), 32767), -32768);
                buffer[i] = (short) gain;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return buffer;
    }

    /**
     * 格式化 float[] 的前 headMax 个元素
     *
     * @param tailMax 未使用
     */
    public static String formatFloats(float[] arr, int headMax, int tailMax) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        // A null array yields "[]".
        if (arr != null) {
            for (int i = 0; i < headMax && i < arr.length; i++) {
                sb.append(arr[i]);
                if (i < headMax - 1) {
                    sb.append(", ");
                }
            }
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * 格式化 short[] 的前 headMax 个元素
     *
     * @param tailMax 未使用
     */
    public static String formatShorts(short[] arr, int headMax, int tailMax) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        if (arr != null) {
            for (int i = 0; i < headMax && i < arr.length; i++) {
                sb.append(arr[i]);
                if (i < headMax - 1) {
                    sb.append(", ");
                }
            }
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * 格式化 float[1][1][]
     */
    public static String formatFloatTensor(float[][][] arr3, int headMax, int tailMax) {
        StringBuilder sb = new StringBuilder();
        // Only a tensor of shape [1][1][n] is formatted; any other shape gives an empty string.
        if (arr3 != null && arr3.length == 1) {
            if (arr3[0] != null && arr3[0].length == 1) {
                sb.append(formatFloats(arr3[0][0], headMax, tailMax));
            }
        }
        return sb.toString();
    }

    /**
     * 格式化分类准确度列表
     */
    public static String formatAccuracies(ArrayList<Float[]> labelAcc) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < labelAcc.size(); i++) {
            Float[] item = labelAcc.get(i);
            // Each row is appended with no separator between rows.
            String formatted = Arrays.toString(item);
            sb.append(formatted);
        }
        return sb.toString();
    }

    /**
     * 统计非零元素个数
     */
    public static int countNonZero(float[] values) {
        int nonZeroCount = 0;
        for (int i = 0; values != null && i < values.length; i++) {
            // Because -0.0 == 0, negative zero is not counted, while NaN compares unequal to 0 and
            // is counted.
            if (!(values[i] == 0)) {
                nonZeroCount++;
            }
        }
        return nonZeroCount;
    }

    /**
     * 统计非零元素个数
     */
    public static int countNonZero(short[] values) {
        int nonZeroCount = 0;
        for (int i = 0; values != null && i < values.length; i++) {
            if (!(values[i] == 0)) {
                nonZeroCount++;
            }
        }
        return nonZeroCount;
    }

    /**
     * whether the current hour is between 1 and 5 at night.
     */
    private static boolean isNightHour() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // Hours 1 through 5 inclusive cover 01:00 to 05:59 local time.
        final boolean isNight = hour >= 1 && hour <= 5;
        return isNight;
    }

    /**
     * load TopN
     */
    public static long loadTopN(long value) {
        // Returns the stored value for TOP_N_KEY, or the given default when none is stored.
        return PreferenceUtil.getLongPref(TOP_N_KEY, value);
    }

    /**
     * SNORE_TOP_N is read once when the class initializes, so a value saved here only takes effect
     * after the class loads again.
     */
    public static void saveTopN(long value) {
        PreferenceUtil.putLongPref(TOP_N_KEY, value);
    }

    public static void predictMp3(Context context, long sceneId, File mp3File, PredictionListener predictionListener) {
        String startMsg = "MP3::TFL::predictMp3, mp3File = " + mp3File.getAbsolutePath();
        // Each step hands off to the next through its listener. The final label is computed only
        // when collectResult sees the last slice, and pcm is the list accumulated across all
        // slices of this file.
        convertMp3ToPcm(context, mp3File, pcmUri -> {
            decodePcm(pcmUri, (res, pcm) -> {
                predictPcm(res, context, () -> {
                    collectResult(res, pcm, () -> {
                        long labelIndex = calcLabelIndex(pcm);
                        if (predictionListener != null) {
                            predictionListener.onPrediction(sceneId, labelIndex, mp3File, pcm);
                        }
                    });
                });
            });
        });
    }

    public static void convertMp3ToPcm(Context context, File mp3File, Mp3ConvertListener mp3ConvertListener) {
        try {
            // The PCM file lands in the app's data directory (the app's dataDir rather than the
            // hard-coded /data/data/<package>, which is only right for the first user), named after
            // the MP3 with ".pcm" appended.
            String pcmPath = context.getApplicationInfo().dataDir + "/" + mp3File.getName() + ".pcm";
            File file = new File(pcmPath);
            // The target file is created before decoding.
            file.createNewFile();
            int code = WcvCodec.decodeMp3ToPcm(mp3File.getAbsolutePath(), pcmPath);
            // A decoder return code of 0 counts as success. The PCM file is deleted on a nonzero
            // code, and also when no listener is given to consume it.
            if (code == 0 && mp3ConvertListener != null) {
                mp3ConvertListener.onConverted(pcmPath);
            } else {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface Mp3ConvertListener {
        void onConverted(String pcmUri);
    }

    public interface PcmReadyListener {
        void onPcmReady(String pcmUri);
    }

    public interface PcmResultListener {
        /**
         * result is the list shared by all slices of one decoded file, into which collectResult
         * appends.
         */
        void onPcmResult(PredictPcmRes res, List<PredictPcmRes> result);
    }

    public interface CollectListener {
        void onCollected();
    }

    public interface PredictPcmListener {
        void onSuccess();
    }

    public interface PredictionListener {
        /**
         * labelIndex is one of the RESULT_ codes, and labelIndexList holds every classified slice
         * of the file.
         */
        void onPrediction(long sceneId, long labelIndex, File audioFile, List<PredictPcmRes> labelIndexList);
    }
}
