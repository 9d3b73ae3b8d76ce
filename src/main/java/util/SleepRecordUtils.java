/*
 * Turns the stored samples of one sleep section into chart bars that carry stage codes, and
 * updates the section's stage counters and durations. buildSectionBars picks a path by the
 * section's appVcode. From 63 up, buildBarsFromSamples builds five-minute bars from volume and
 * three accelerometer axes, and it also writes the fall-asleep time back through SampleDbHelper.
 * Below 63, buildLegacyBars builds either one bar per minute or merged runs of equal state. Both
 * paths pad missing minutes with -1 and classify bars with the shared static StageEstimator, then
 * relabel part of some light runs as REM (code 4). State codes follow getStageColor: 1 deep, 2
 * light, 3 awake, 4 REM, anything else empty.
 */
package util;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.ColorInt;

import app.audio.db.SampleDbHelper;
import app.audio.db.StageEstimator;
import com.evdavan.aio.R;
import com.evdavan.aio.bean.SectionModel;
import com.evdavan.aio.bean.SleepVolume;
import com.evdavan.aio.bean.Stages;
import com.evdavan.control.SleepSamplingService;
import util.files.LongUtils;
import util.ui.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Stateless helpers apart from the shared estimator, the Random and the StageEstimator thresholds
 * that buildBarsFromSamples overwrites, so concurrent builds can affect each other's
 * classification.
 */
public class SleepRecordUtils {
    private final static String recordTag = "RecordReckonUtils";

    /**
     * Created on first use in buildSectionBars and reused by every later build; the private
     * builders assume it is already set.
     */
    public static StageEstimator stageEstimator;
    /**
     * Preference key read with a default of true; together with appVcode >= 125 it switches
     * buildBarsFromSamples to the new thresholds and max-based grouping.
     */
    public static final String keyIsNew = "key_is_new";
    /**
     * Column in a sample's ContentValues holding a stored color int, which the section_id <= 0
     * path compares against the color resources.
     */
    public static final String stageColorKey = "stage_color";
    /**
     * Shared source for randomBetween and for the fall-asleep jitter, so synthesized volumes
     * differ on every rebuild.
     */
    private static final Random RANDOM = new Random();

    // 无数据的占位值
    private static final float PROGRESS_UN_KNOWN = -1.0F;
    /**
     * Lower bound for a volume to count as measured; values from -1 up to but not including 0 are
     * neither measured nor counted as invalid.
     */
    private static final float PROGRESS_ZERO = 0.0F;

    /**
     * Maps a peak level to state 1, 2 or 3 using the estimator's low and high thresholds for
     * base_db at time now; the result carries duration as its count. A negative max fails the
     * first test and then falls to 2 or 3 depending on the thresholds.
     */
    public static SleepVolume createVolume(int max, int duration, int base_db, long now) {
        final int stateValue;
        final float fMax = max;
        final float fBase = base_db;

        // The int overload of lowThreshold is used here, while the next test uses the float
        // overload with the same values.
        if (max >= 0 && max <= StageEstimator.lowThreshold(base_db, now)) {
            stateValue = 1;
        } else {
            if (fMax > StageEstimator.lowThreshold(fBase, now) && fMax <= StageEstimator.highThreshold(fBase, now)) {
                stateValue = 2;
            } else {
                stateValue = 3;
            }
        }

        // Example: if the thresholds are 37 and 57, then max 30 gives 1, max 45 gives 2 and max 70
        // gives 3.
        return new SleepVolume(max, stateValue, duration);
    }

    /**
     * Entry point; fills model.volumeBars and the model's counters in place and returns nothing.
     * The estimator is created before the null check, so even a call with a null model initialises
     * it.
     */
    public static void buildSectionBars(Context context, SectionModel model) {
        if (stageEstimator == null) {
            stageEstimator = new StageEstimator();
        }
        // A missing model or sample list leaves everything untouched; an empty sample list still
        // goes on to the builders.
        if (model == null || model.samples == null) {
            return;
        }
        // appVcode is the version code stored with the section, and it decides which build rules
        // apply to the data.
        if (model.appVcode >= 63) {
            buildBarsFromSamples(context, model);
            return;
        }
        buildLegacyBars(context, model);
    }

    /**
     * Handles sections saved below version code 63. From 49 it produces one bar per minute,
     * smoothed over five-minute groups, and marks REM per minute. Below 49 it classifies each
     * sample, merges runs of equal state into bars weighted by duration, then recomputes stats and
     * splits REM out of long light runs.
     */
    private static void buildLegacyBars(Context context, SectionModel model) {
        List<ContentValues> samples = model.samples;
        String tag = "buildBarView, " + model.section_id + " : " + model.startSampleId + " - " + model.endSampleId + " - " + model.appVcode;
        // 计算添加默认条目的数量
        long startDate = model.sectionStartDate;
        long endDate = model.sectionEndDate;
        // Inclusive minute count of the section, for example an 8-hour section gives 480 + 1 = 481
        // slots.
        int minuteCount = (int) ((endDate - startDate) / (60 * 1000)) + 1;
        int sampleCount = samples.size();
        tag = "buildBarView, " + startDate + " - " + endDate + " : " + minuteCount + " - " + sampleCount;
        // One entry per minute, aligned to startDate; gaps are filled with -1 so that index k
        // means minute k of the section.
        final List<Float> volumeList = new ArrayList<>();
        long lastDate = 0;
        for (int i = 0; i < sampleCount; i++) {
            ContentValues sample = samples.get(i);
            float max = sample.getAsFloat("max");
            final int duration = sample.getAsInteger("duration");
            final long date = sample.getAsLong("date");
            // Only the >= 49 branch fills volumeList; the older branch writes bars directly and
            // leaves volumeList empty.
            if (model.appVcode >= 49) {
                // 取出分钟级别的音量列表
                if (i == 0) {
                    // 如果第一条数据的时间大于记录的开始时间，
                    // 则存到开始时间，分钟曲线和记录时长对齐
                    if (date >= startDate) {
                        // A first sample two or more minutes after the start gets that many -1
                        // slots before it; a first sample within the first two minutes gets none,
                        // because differ of 0 or 1 fails the check.
                        int differ = (int) ((date - startDate) / (60 * 1000));
                        if (differ > 1 && minuteCount > volumeList.size()) {
                            for (int k = 0; k < differ; k++) {
                                volumeList.add(PROGRESS_UN_KNOWN);
                            }
                        }
                    }
                    volumeList.add(max);
                } else {
                    // A gap of differ minutes between samples has differ - 1 missing minutes, for
                    // example samples three minutes apart get two -1 slots; the size check is made
                    // once, before the loop.
                    int differ = (int) ((date - lastDate) / (60 * 1000));
                    if (differ > 1 && minuteCount > volumeList.size()) {
                        for (int k = 1; k < differ; k++) {
                            volumeList.add(PROGRESS_UN_KNOWN);
                        }
                    }
                    volumeList.add(max);
                }
                // After the last sample, the list is padded with -1 up to minuteCount; a list that
                // is already longer is left as it is.
                if (i == sampleCount - 1) {
                    int differ = minuteCount - volumeList.size();
                    if (differ > 0) {
                        for (int k = 0; k < differ; k++) {
                            volumeList.add(PROGRESS_UN_KNOWN);
                        }
                    }
                }
                // Differences are measured from the previous sample's own date, not from a fixed
                // grid, so integer division drops any partial minute.
                lastDate = date;
            } else {
                final int base_db;
                // From 37 the section-wide base level is used; older data stored a base level per
                // sample.
                if (model.appVcode >= 37) {
                    base_db = (int) model.baseDb;
                } else {
                    base_db = sample.getAsInteger("base_db");
                }

                // 计算状态并添加到volumes记录中，将duration作为这段音量的一个属性
                final Stages stage;

                if (model.appVcode >= 47) {
                    // Recomputed on every sample of this branch from the section's time span and
                    // the number of samples.
                    model.percent = SampleDbHelper.getInstance(context).calculateSamplePercent(model.sectionStartDate, model.sectionEndDate, model.samples.size());
                    // With at least 30 % coverage, a missing reading (-1) borrows the next
                    // sample's max, or the previous one for the last sample. The borrowed value is
                    // used only for this sample and is not written back.
                    if (model.percent >= 30 && LongUtils.isApprox(max, -1.0)) {
                        int nextIndex = i + 1;
                        int lastIndex = i - 1;
                        if (nextIndex < samples.size()) {
                            ContentValues tempSample = samples.get(nextIndex);
                            max = tempSample.getAsFloat("max");
                        } else if (lastIndex >= 0 && lastIndex < samples.size()) {
                            ContentValues tempSample = samples.get(lastIndex);
                            max = tempSample.getAsFloat("max");
                        }
                    }
                    // Every sample is estimated with the record start time startDate, not with its own
                    // date.
                    stage = modifyStage(model, i, max, duration, base_db, stageEstimator.estimateStage(base_db, max, startDate), startDate);
                } else if (model.appVcode >= 37) {
                    stage = modifyStage(model, i, max, duration, base_db, stageEstimator.estimateStage(base_db, max, startDate), startDate);
                } else {
                    stage = stageEstimator.estimateStage(base_db, max, startDate);
                }
                // The stage is reduced to the numeric state code that the bars and
                // computeSectionStats compare against.
                final int stateValue = stageEstimator.toStateValue(stage);
                float volume = max;
                // A missing reading is drawn at height 10 so that the bar stays visible; the state
                // has already been chosen from the raw value.
                if (LongUtils.isApprox(volume, PROGRESS_UN_KNOWN)) {
                    volume = 10;
                }
                // Adjacent samples with the same state are merged by adding their durations to the
                // last bar's count, so a bar's count is a total duration, not a number of samples.
                if (model.volumeBars.size() == 0) {
                    model.volumeBars.add(new SleepVolume(volume, stateValue));
                } else {
                    // 如果和前一条的状态一致，相加时间
                    // 否则作为下一条加入
                    SleepVolume lastVolume = model.volumeBars.get(model.volumeBars.size() - 1);
                    if (lastVolume.getStateValue() == stateValue) {
                        lastVolume.setCount(lastVolume.getCount() + duration);
                    } else {
                        model.volumeBars.add(new SleepVolume(volume, stateValue, duration));
                    }
                }
            }
        }

        // Per-minute path: smooth, fill gaps if coverage allows, then classify each minute.
        if (model.appVcode >= 49) {
            int size = volumeList.size();
            // Groups of five minutes, with the last group possibly shorter, for example 481
            // minutes give 97 groups, the last holding one minute.
            int groupTimes = (int) Math.ceil(size * 1.0f / 5);
            for (int n = 0; n < groupTimes; n++) {
                int startG = n * 5;
                int endG = startG + 5 >= size ? size : startG + 5;
                float sum = 0;
                int valueSize = 0;
                for (int j = startG; j < endG; j++) {
                    Float originVolume = volumeList.get(j);
                    // Only known minutes enter the average; a group with no known minutes stays
                    // -1.
                    if (originVolume != PROGRESS_UN_KNOWN) {
                        sum += originVolume;
                        valueSize++;
                    }
                }
                // 五个数均值
                float average = valueSize == 0 ? PROGRESS_UN_KNOWN : (float) MathUtil.divide(sum, valueSize, 1);
                // 组内数据填充均值
                for (int k = startG; k < endG; k++) {
                    // Each minute in the group is overwritten with the group average to one
                    // decimal, giving a stepped curve that is still one entry per minute.
                    volumeList.set(k, average);
                }
            }
            // A copy, so the fill below can read the unfilled values in volumeList while writing
            // into tmpVolumes.
            List<Float> tmpVolumes = new ArrayList<>(volumeList);
            model.totalCount = tmpVolumes.size();
            int base_db = (int) model.baseDb;
            model.percent = SampleDbHelper.getInstance(context).calculateSamplePercent(model.sectionStartDate, model.sectionEndDate, model.samples.size());
            String trace = "buildBarView: samplesPercent -- " + model.percent;
            // With at least 30 % coverage, unknown minutes take the value of known neighbours.
            // Example: [-1,30,-1,-1,40,-1] becomes [30,30,40,40,40,40]. Trailing slots copy
            // forward, and earlier gaps copy backward from their right-hand neighbour.
            if (model.percent >= 30) {
                // 采样率大于30%，将值为-1的闭区间正常到有数的一侧
                int lastIndex = 0;
                // Finds the last known minute; if none exist, lastIndex stays 0 and the fill only
                // copies -1 values around.
                for (int k = volumeList.size() - 1; k >= 0; k--) {
                    float volume = volumeList.get(k);
                    if (!LongUtils.isApprox(volume, PROGRESS_UN_KNOWN)) {
                        lastIndex = k;
                        break;
                    }
                }
                // Trailing unknown minutes repeat the previous, already filled value.
                for (int k = lastIndex + 1; k < tmpVolumes.size(); k++) {
                    tmpVolumes.set(k, tmpVolumes.get(k - 1));
                }
                // Walks backward so that a run of unknown minutes takes the value to its right,
                // one slot at a time.
                for (int k = lastIndex; k >= 0; k--) {
                    float volume = volumeList.get(k);
                    if (LongUtils.isApprox(volume, PROGRESS_UN_KNOWN)) {
                        if ((k + 1) < tmpVolumes.size()) {
                            tmpVolumes.set(k, tmpVolumes.get(k + 1));
                        }
                    }
                }
            }
            // Every minute is classified with the record start time, not with the minute's own
            // time.
            for (int k = 0; k < tmpVolumes.size(); k++) {
                float volume = tmpVolumes.get(k);
                Stages stage = stageEstimator.estimateStage(base_db, volume, startDate);
                // Index-based rule: the first five minutes lean to awake and minutes 5 to 14
                // cannot be deep.
                stage = adjustStageByIndex(k, stage);
                // The weight argument of 1 reflects that each bar here stands for a single minute.
                int stateValue = stageEstimator.toStateValueForSection(model, stage, 1);
                if (LongUtils.isApprox(volume, PROGRESS_UN_KNOWN)) {
                    volume = 10;
                }
                // Count 0: per-minute bars carry no duration here, and only position matters for
                // display.
                model.volumeBars.add(new SleepVolume(volume, stateValue, 0));
            }
            // Uses the per-minute REM rule, with a 15-minute threshold and a cap of 30 minutes per
            // run.
            markRemEpochsStrict(model);
        } else {
            // 初始化int值
            try {
                // Recomputes counters from the merged bars and may insert REM bars; any exception
                // is printed and the bars built so far are kept.
                computeSectionStats(model);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Works on minute indexes. Minutes 0 to 4 that are empty, deep or light become awake, and REM
     * or awake stay as they are. Minutes 5 to 14 turn deep into light. Later minutes are returned
     * unchanged.
     */
    private static Stages adjustStageByIndex(int k, Stages stage) {
        // 前五个状态调整为清醒
        if (k < 5) {
            if (stage == Stages.EMPTY)
                stage = Stages.AWAKE;
            else if (stage == Stages.DEEP)
                stage = Stages.AWAKE;
            else if (stage == Stages.LIGHT)
                stage = Stages.AWAKE;
        }
        // 五分钟到十五分钟的不存在深睡
        else if (k < 15 && stage == Stages.DEEP) {
            stage = Stages.LIGHT;
        }
        return stage;
    }

    /**
     * Handles sections from version code 63 on. It aligns samples to minutes, groups them into
     * five-minute bars, and classifies each bar from volume and motion. It then derives
     * fall-asleep time from the leading awake bars and marks REM. Sections with section_id <= 0
     * are instead rebuilt from stored stage colors.
     */
    private static void buildBarsFromSamples(Context context, SectionModel model) {
        List<ContentValues> samples = model.samples;
        // 根据版本启用新旧判断规则
        boolean isNewStyle = (model.appVcode >= 125 && PreferenceUtil.getBooleanPref(keyIsNew, true));
        // 初始化状态划分的临界值
        StageEstimator.LOW_THRESHOLD = isNewStyle ? 2 : 5;
        StageEstimator.HIGH_THRESHOLD = isNewStyle ? 22 : 25;

        // A positive section_id selects measurement-based rebuilding; otherwise each sample's
        // saved color decides its state.
        if (model.section_id > 0) {
            long startDate = model.sectionStartDate;
            long endDate = model.sectionEndDate;
            // Same inclusive minute count as the legacy path, for example 481 for an exact 8-hour
            // span.
            int minuteCount = (int) ((endDate - startDate) / (60 * 1000)) + 1;
            int sampleCount = samples.size();

            // Counts down once for every sample whose max is below -1; zero means no usable sound
            // reading in the whole section, which switches to motion-only volumes below.
            int hasValidNum = sampleCount;
            final List<Float> volumeList = new ArrayList<>();
            final List<Float> pitchXList = new ArrayList<>();
            final List<Float> pitchYList = new ArrayList<>();
            final List<Float> pitchZList = new ArrayList<>();
            final List<Float> baseDBList = new ArrayList<>();
            long lastDate = 0;
            for (int i = 0; i < sampleCount; i++) {
                ContentValues sample = samples.get(i);
                float max = sample.getAsFloat("max");
                // Values below -1 are treated as invalid readings, unlike -1 itself, which marks a
                // minute with no sample.
                if (max < PROGRESS_UN_KNOWN) {
                    hasValidNum--;
                }
                float pitchX = sample.getAsFloat("acc_max_dx");
                float pitchY = sample.getAsFloat("acc_max_dy");
                float pitchZ = sample.getAsFloat("acc_max_dz");
                final long date = sample.getAsLong("date");
                // Per-sample base level read as a long and held as float, so padding slots repeat
                // the base level of the sample that follows or precedes them.
                float base_db = sample.getAsLong("base_db");
                // The padding rules match the legacy path exactly; all five lists stay the same
                // length, which the grouping loop relies on.
                if (i == 0) {
                    if (date >= startDate) {
                        int differ = (int) ((date - startDate) / (60 * 1000));
                        if (differ > 1 && minuteCount > volumeList.size()) {
                            for (int k = 0; k < differ; k++) {
                                volumeList.add(PROGRESS_UN_KNOWN);
                                pitchXList.add(PROGRESS_UN_KNOWN);
                                pitchYList.add(PROGRESS_UN_KNOWN);
                                pitchZList.add(PROGRESS_UN_KNOWN);
                                baseDBList.add(base_db);
                            }
                        }
                    }

                    volumeList.add(max);
                    pitchXList.add(pitchX);
                    pitchYList.add(pitchY);
                    pitchZList.add(pitchZ);
                    baseDBList.add(base_db);
                } else {
                    int differ = (int) ((date - lastDate) / (60 * 1000));
                    if (differ > 1 && minuteCount > volumeList.size()) {
                        for (int k = 1; k < differ; k++) {
                            volumeList.add(PROGRESS_UN_KNOWN);
                            pitchXList.add(PROGRESS_UN_KNOWN);
                            pitchYList.add(PROGRESS_UN_KNOWN);
                            pitchZList.add(PROGRESS_UN_KNOWN);
                            baseDBList.add(base_db);
                        }
                    }

                    volumeList.add(max);
                    pitchXList.add(pitchX);
                    pitchYList.add(pitchY);
                    pitchZList.add(pitchZ);
                    baseDBList.add(base_db);
                }

                if (i == sampleCount - 1) {
                    int differ = minuteCount - volumeList.size();
                    if (differ > 0) {
                        for (int k = 0; k < differ; k++) {
                            volumeList.add(PROGRESS_UN_KNOWN);
                            pitchXList.add(PROGRESS_UN_KNOWN);
                            pitchYList.add(PROGRESS_UN_KNOWN);
                            pitchZList.add(PROGRESS_UN_KNOWN);
                            baseDBList.add(base_db);
                        }
                    }
                }
                lastDate = date;
            }

            // Tracks the stage of the bar seen just before in the backward walk below, that is,
            // the bar at index k + 1.
            Stages lastStage = Stages.EMPTY;

            // isStartRem latches once an awake or empty bar appears among the first five;
            // isTransfer marks that the walk is inside a run of consecutive awake bars.
            boolean isStartRem = false;
            boolean isTransfer = false;

            int sourceSize = volumeList.size();
            // Five minutes per bar; bar n covers minutes 5n to 5n + 4.
            int groupTimes = (int) Math.ceil(sourceSize * 1.0f / 5);
            final List<Float> pitchXAvgList = new ArrayList<>();
            final List<Float> pitchYAvgList = new ArrayList<>();
            final List<Float> pitchZAvgList = new ArrayList<>();
            // Section-wide base level, used as the fallback base and as the offset for synthesized
            // volumes.
            int base_db = (int) model.baseDb;
            for (int n = 0; n < groupTimes; n++) {
                int startG = n * 5;
                int endG = startG + 5 >= sourceSize ? sourceSize : startG + 5;
                float sum = 0;
                float valueMax = 0;
                int valueSize = 0;

                float sumX = 0;
                float valueMaxX = 0;
                int valueSizeX = 0;
                float sumY = 0;
                float valueMaxY = 0;
                int valueSizeY = 0;
                float sumZ = 0;
                float valueMaxZ = 0;
                int valueSizeZ = 0;
                int invalidCount = 0;
                // Ends up as the base level of the group's last minute, and is stored on the bar
                // for daytime records.
                Float bDBValue = (float) base_db;
                for (int k = startG; k < endG; k++) {
                    float originVolume = volumeList.get(k);
                    float originPitchX = pitchXList.get(k);
                    float originPitchY = pitchYList.get(k);
                    float originPitchZ = pitchZList.get(k);
                    bDBValue = baseDBList.get(k);
                    // In the new style, the first six groups (30 minutes) keep the loudest minute,
                    // while later groups, and every group in the old style, sum for an average.
                    if (originVolume >= PROGRESS_ZERO) {
                        if (n >= 6 || !isNewStyle) {
                            sum += originVolume;
                        } else {
                            valueMax = Math.max(valueMax, originVolume);
                        }
                        valueSize++;
                    } else if (originVolume < PROGRESS_UN_KNOWN) {
                        invalidCount++;
                    }
                    // Each axis also sums valid values; the new style keeps the maximum and the
                    // old style averages to four decimals.
                    if (originPitchX != PROGRESS_UN_KNOWN) {
                        sumX += originPitchX;
                        valueSizeX++;
                        if (isNewStyle) {
                            valueMaxX = Math.max(valueMaxX, originPitchX);
                        }
                    }
                    if (originPitchY != PROGRESS_UN_KNOWN) {
                        sumY += originPitchY;
                        valueSizeY++;
                        if (isNewStyle) {
                            valueMaxY = Math.max(valueMaxY, originPitchY);
                        }
                    }
                    if (originPitchZ != PROGRESS_UN_KNOWN) {
                        sumZ += originPitchZ;
                        valueSizeZ++;
                        if (isNewStyle) {
                            valueMaxZ = Math.max(valueMaxZ, originPitchZ);
                        }
                    }
                }
                // One axis value per group, always added, so the axis lists have exactly one entry
                // per bar.
                if (valueSizeX != 0) {
                    if (isNewStyle) {
                        pitchXAvgList.add(valueMaxX);
                    } else {
                        pitchXAvgList.add((float) MathUtil.divide(sumX, valueSizeX, 4));
                    }
                } else {
                    pitchXAvgList.add(PROGRESS_UN_KNOWN);
                }
                if (valueSizeY != 0) {
                    if (isNewStyle) {
                        pitchYAvgList.add(valueMaxY);
                    } else {
                        pitchYAvgList.add((float) MathUtil.divide(sumY, valueSizeY, 4));
                    }
                } else {
                    pitchYAvgList.add(PROGRESS_UN_KNOWN);
                }
                if (valueSizeZ != 0) {
                    if (isNewStyle) {
                        pitchZAvgList.add(valueMaxZ);
                    } else {
                        pitchZAvgList.add((float) MathUtil.divide(sumZ, valueSizeZ, 4));
                    }
                } else {
                    pitchZAvgList.add(PROGRESS_UN_KNOWN);
                }

                // 组内存在有效数据求均值
                float average;
                // Example in the new style: group 2 with minutes [30,-1,42,35,-1] gives 42, while
                // the same minutes in group 8 give (30+42+35)/3 = 35.7.
                if (valueSize != 0) {
                    if (n < 6 && isNewStyle) {
                        average = valueMax;
                    } else {
                        average = (float) MathUtil.divide(sum, valueSize, 1);
                    }
                } else {
                    average = PROGRESS_UN_KNOWN;
                }
                // 组内没有有效音量但有无效采样时，标记为体动分段
                if (valueSize == 0 && invalidCount > 0) {
                    // The flag marks a bar whose stage must come from motion; its volume stays -1
                    // unless it is synthesized just below.
                    SleepVolume tempVolume = new SleepVolume(average, bDBValue, true, endG - startG);
                    // 没有任何有效音量时，按体动数据生成音量
                    if (hasValidNum == 0) {
                        Float xPValue = pitchXAvgList.get(n);
                        Float yPValue = pitchYAvgList.get(n);
                        Float zPValue = pitchZAvgList.get(n);
                        if (isNewStyle) {
                            // New style: any axis above 1 means awake, with the band chosen by the
                            // strongest axis. All axes at or below 0.05 means deep, and anything
                            // else means light.
                            if (xPValue > 1 || yPValue > 1 || zPValue > 1) {
                                float maxPitch = xPValue >= yPValue ? xPValue : yPValue;
                                maxPitch = maxPitch >= zPValue ? maxPitch : zPValue;
                                if (maxPitch <= 1.5f)//AWAKE
                                    tempVolume.setVolume(randomBetween(base_db + 22.1f, base_db + 30f));
                                if (maxPitch > 1.5f && maxPitch <= 3f)//AWAKE
                                    tempVolume.setVolume(randomBetween(base_db + 30f, base_db + 40f));
                                if (maxPitch > 3f)//AWAKE
                                    tempVolume.setVolume(randomBetween(base_db + 40f, base_db + 80f));
                            } else if (xPValue <= 0.05f && yPValue <= 0.05f && zPValue <= 0.05f) {
                                //DEEP
                                tempVolume.setVolume(randomBetween(0, base_db + 2));
                            } else {
                                //LIGHT
                                tempVolume.setVolume(randomBetween(base_db + 2, base_db + 22));
                            }
                        } else {
                            // Old style needs all three axes above 1 for awake, and mixed axes
                            // fall through to the wider 25.1 to 80 band; the deep and light bands
                            // are wider too.
                            if (xPValue > 1 && yPValue > 1 && zPValue > 1) {
                                tempVolume.setVolume(randomBetween(base_db + 25.1f, base_db + 80f));//AWAKE
                                if (xPValue <= 1.5f && yPValue <= 1.5f && zPValue <= 1.5f)//AWAKE
                                    tempVolume.setVolume(randomBetween(base_db + 25.1f, base_db + 30f));
                                if (xPValue > 3f && yPValue > 3f && zPValue > 3f)//AWAKE
                                    tempVolume.setVolume(randomBetween(base_db + 40f, base_db + 80f));
                                if (xPValue > 1.5f && yPValue > 1.5f && zPValue > 1.5f && xPValue <= 3f && yPValue <= 3f && zPValue <= 3f)//AWAKE
                                    tempVolume.setVolume(randomBetween(base_db + 30f, base_db + 40f));
                            } else if (xPValue <= 0.05f && yPValue <= 0.05f && zPValue <= 0.05f) {
                                //DEEP
                                tempVolume.setVolume(randomBetween(0, base_db + 5));
                            } else {
                                //LIGHT
                                tempVolume.setVolume(randomBetween(base_db + 5, base_db + 25));
                            }
                        }
                    }
                    // Bars are added in group order, so bar index n lines up with index n of the
                    // axis lists.
                    model.volumeBars.add(tempVolume);
                } else {
                    // A group with at least one valid reading, or with only -1 gaps, becomes a
                    // normal bar; an all-gap bar keeps volume -1.
                    model.volumeBars.add(new SleepVolume(average, bDBValue, false, endG - startG));
                }
            }

            // totalCount counts minutes, not bars.
            model.totalCount = sourceSize;
            model.percent = SampleDbHelper.getInstance(context).calculateSamplePercent(model.sectionStartDate, model.sectionEndDate, model.samples.size());
            // 采样率大于30%，将值为-1的闭区间正常到有数的一侧
            if (model.percent >= 30) {
                // Same gap fill as the legacy path, applied to bar volumes, so a motion bar with
                // volume -1 can take a neighbour's measured volume.
                int lastIndex = 0;
                for (int k = model.volumeBars.size() - 1; k >= 0; k--) {
                    float volume = model.volumeBars.get(k).getVolume();
                    if (!LongUtils.isApprox(volume, PROGRESS_UN_KNOWN)) {
                        lastIndex = k;
                        break;
                    }
                }
                for (int k = lastIndex + 1; k < model.volumeBars.size(); k++) {
                    model.volumeBars.get(k).setVolume(model.volumeBars.get(k - 1).getVolume());
                }
                for (int k = lastIndex; k >= 0; k--) {
                    float volume = model.volumeBars.get(k).getVolume();
                    if (LongUtils.isApprox(volume, PROGRESS_UN_KNOWN)) {
                        if ((k + 1) < model.volumeBars.size()) {
                            model.volumeBars.get(k).setVolume(model.volumeBars.get(k + 1).getVolume());
                        }
                    }
                }
            }

            // After the walk, this is the index of the last bar in the run of awake bars starting
            // at bar 0, or 0 if that run is shorter than two bars.
            int lastIndex = 0;
            // Walks from the last bar back to the first, so the rules for the first five bars
            // below run last and see the stages of later bars already settled.
            for (int k = model.volumeBars.size() - 1; k >= 0; k--) {
                SleepVolume volumeBar = model.volumeBars.get(k);

                float volume = volumeBar.getVolume();

                // 确保index不越界
                if (k < pitchXAvgList.size()) {
                    // The guard always passes, because one axis entry is added for every bar.
                    Stages stage;
                    Float xPValue = pitchXAvgList.get(k);
                    Float yPValue = pitchYAvgList.get(k);
                    Float zPValue = pitchZAvgList.get(k);
                    // Motion bars get their stage from the accelerometer, unless the section has
                    // no valid sound at all.
                    if (volumeBar.isAcc()) {
                        // With no valid sound in the section, the volume synthesized earlier is
                        // classified like a measured one.
                        if (hasValidNum == 0) {
                            // For a section started in daytime, the bar's own base level replaces
                            // the section base.
                            stage = stageEstimator.estimateStage(SleepSamplingService.isDaytimeStart(startDate) ? ((int) volumeBar.getBaseDb()) : base_db, volume, startDate);
                        } else {
                            // Sets the stage and redraws the bar's volume inside the band that
                            // matches it, so the bar height agrees with the chosen stage.
                            if (isNewStyle) {
                                if (xPValue > 1 || yPValue > 1 || zPValue > 1) {
                                    //AWAKE
                                    stage = Stages.AWAKE;
                                    float maxPitch = xPValue >= yPValue ? xPValue : yPValue;
                                    maxPitch = maxPitch >= zPValue ? maxPitch : zPValue;
                                    if (maxPitch <= 1.5f)
                                        volumeBar.setVolume(randomBetween(base_db + 22.1f, base_db + 30f));
                                    else if (maxPitch > 1.5f && maxPitch <= 3f)
                                        volumeBar.setVolume(randomBetween(base_db + 30f, base_db + 40f));
                                    else
                                        volumeBar.setVolume(randomBetween(base_db + 40f, base_db + 80f));
                                } else if (xPValue <= 0.05f && yPValue <= 0.05f && zPValue <= 0.05f) {
                                    //DEEP
                                    stage = Stages.DEEP;
                                    volumeBar.setVolume(randomBetween(0, base_db + 2));
                                } else {
                                    //LIGHT
                                    stage = Stages.LIGHT;
                                    volumeBar.setVolume(randomBetween(base_db + 2, base_db + 22));
                                }
                            } else {
                                if (xPValue > 1 && yPValue > 1 && zPValue > 1) {
                                    //AWAKE
                                    stage = Stages.AWAKE;
                                    volumeBar.setVolume(randomBetween(base_db + 25.1f, base_db + 80f));
                                    if (xPValue <= 1.5f && yPValue <= 1.5f && zPValue <= 1.5f)//AWAKE
                                        volumeBar.setVolume(randomBetween(base_db + 25.1f, base_db + 30f));
                                    else if (xPValue > 3f && yPValue > 3f && zPValue > 3f)
                                        volumeBar.setVolume(randomBetween(base_db + 40f, base_db + 80f));
                                    else if (xPValue > 1.5f && yPValue > 1.5f && zPValue > 1.5f &&
                                            xPValue <= 3f && yPValue <= 3f && zPValue <= 3f)
                                        volumeBar.setVolume(randomBetween(base_db + 30f, base_db + 40f));
                                } else if (xPValue <= 0.05f && yPValue <= 0.05f && zPValue <= 0.05f) {
                                    //DEEP
                                    stage = Stages.DEEP;
                                    volumeBar.setVolume(randomBetween(0, base_db + 5));
                                } else {
                                    //LIGHT
                                    stage = Stages.LIGHT;
                                    volumeBar.setVolume(randomBetween(base_db + 5, base_db + 25));
                                }
                            }
                        }
                    } else {
                        // 按音量判断状态，再结合体动数据调整为清醒
                        Stages middleState;
                        // The sound-based stage is computed first; motion can only raise it to
                        // awake, never lower it.
                        middleState = stageEstimator.estimateStage(SleepSamplingService.isDaytimeStart(startDate) ? ((int) volumeBar.getBaseDb()) : base_db, volume, startDate);
                        // Default result; it is kept only when motion above 1 overrides a
                        // non-awake sound stage.
                        stage = Stages.AWAKE;
                        // 当前获取的状态为非清醒，且判定依据的oldPitch[X]值不为-1，新规则判断是否做调整
                        if (middleState != Stages.AWAKE && xPValue != PROGRESS_UN_KNOWN) {
                            // An unknown X axis skips the motion check; the new style needs any
                            // axis above 1, while the old style needs all three.
                            if (isNewStyle) {
                                if (xPValue > 1 || yPValue > 1 || zPValue > 1) {
                                    //AWAKE
                                    float maxPitch = xPValue >= yPValue ? xPValue : yPValue;
                                    maxPitch = maxPitch >= zPValue ? maxPitch : zPValue;
                                    if (maxPitch <= 1.5f)
                                        volumeBar.setVolume(randomBetween(base_db + 22.1f, base_db + 30f));
                                    else if (maxPitch > 1.5f && maxPitch <= 3f)
                                        volumeBar.setVolume(randomBetween(base_db + 30f, base_db + 40f));
                                    else
                                        volumeBar.setVolume(randomBetween(base_db + 40f, base_db + 80f));
                                } else {
                                    stage = middleState;
                                }
                            } else {
                                if (xPValue > 1 && yPValue > 1 && zPValue > 1) {
                                    if (xPValue <= 1.5f && yPValue <= 1.5f && zPValue <= 1.5f)//AWAKE
                                        volumeBar.setVolume(randomBetween(base_db + 25.1f, base_db + 30f));
                                    else if (xPValue > 3f && yPValue > 3f && zPValue > 3f)
                                        volumeBar.setVolume(randomBetween(base_db + 40f, base_db + 80f));
                                    else if (xPValue > 1.5f && yPValue > 1.5f && zPValue > 1.5f &&
                                            xPValue <= 3f && yPValue <= 3f && zPValue <= 3f)
                                        volumeBar.setVolume(randomBetween(base_db + 30f, base_db + 40f));
                                } else {
                                    stage = middleState;
                                }
                            }
                        } else {
                            stage = middleState;
                        }
                    }
                    // First bar forced awake and bars 1 and 2 barred from deep.
                    stage = adjustEarlyStage(k, stage);
                    // Example: stages L,L,A,L,D for bars 0 to 4 become A,A,A,L,D, because bar 2 is
                    // awake and every earlier bar then becomes awake.
                    if (k < 5 && (stage == Stages.AWAKE || stage == Stages.EMPTY)) {
                        isStartRem = true;
                    }
                    // Since the walk is backward, the latch only affects bars with a lower index
                    // than the awake or empty bar that set it.
                    if (k < 5 && isStartRem && stage != Stages.AWAKE)
                        stage = Stages.AWAKE;

                    // Example: bars A,A,A,L give lastIndex 2 at the end, because the pair (2,1)
                    // starts the run and bar 0 continues it. Any non-awake pair resets lastIndex
                    // to 0.
                    if (stage == Stages.AWAKE && lastStage == Stages.AWAKE) {
                        if (!isTransfer) {
                            lastIndex = k + 1;
                        }
                        isTransfer = true;
                    } else {
                        isTransfer = false;
                        lastIndex = 0;
                    }

                    // The bar's count is passed as the weight, five minutes for full groups.
                    int stateValue = stageEstimator.toStateValueForSection(model, stage, volumeBar.count);
                    // Missing volume drawn as 10, after classification has already used -1.
                    if (LongUtils.isApprox(volume, PROGRESS_UN_KNOWN)) {
                        volumeBar.setVolume(10);
                    }
                    volumeBar.setStateValue(stateValue);
                    lastStage = stage;
                }
            }

            // -1 means no fall-asleep time is stored yet, so it is derived once and saved to the
            // database.
            if (model.fallAsleepDuration == -1) {
                // 在判断出的入睡位置上减去0到3分钟的随机值
                int random = RANDOM.nextInt(4) - 3;
                String tag = "random: " + random;
                // (lastIndex + 1) bars of five minutes minus 0 to 3 minutes, for example lastIndex
                // 2 gives 15 minutes minus 0 to 3, so between 12 and 15 minutes, in milliseconds.
                model.fallAsleepDuration = (lastIndex + 1) * 60000L * 5L + random * 60000L;
                tag = "section.fallAsleepDuration: " + model.fallAsleepDuration;
                // Persisted so that later rebuilds keep the same value instead of drawing new
                // jitter.
                SampleDbHelper.getInstance(context).updateSectionDurFallSleep(model.section_id, model.fallAsleepDuration);
            }
            // 入睡时长不超过记录总时长
            if (model.fallAsleepDuration > endDate - startDate) {
                // Caps a stored or derived value at the section's length and saves the cap.
                model.fallAsleepDuration = endDate - startDate;
                SampleDbHelper.getInstance(context).updateSectionDurFallSleep(model.section_id, model.fallAsleepDuration);
            }
            // Uses the five-minute REM rule: a three-bar threshold, six bars at most, and counters
            // changed in steps of 5.
            markRemEpochsLoose(model);
        } else {
            // Fixed total with no measurement rebuild; each sample counts as ten units in the
            // stage counters.
            model.totalCount = 480;
            for (int i = 0; i < samples.size(); i++) {
                ContentValues sample = samples.get(i);
                float max = sample.getAsFloat("max");
                // 按保存的状态颜色还原每条数据的状态
                final int stateValue;
                // The stored color is compared with the current color resources, so colors that
                // match no resource count as empty.
                int state_color = sample.getAsInteger(stageColorKey);
                final Resources res = context.getResources();
                if (state_color == res.getColor(R.color.status_deep)) {
                    // Counters are added to, not reset, so calling this twice on the same model
                    // doubles them.
                    model.deepCount += 10;
                    stateValue = 1;
                } else if (state_color == res.getColor(R.color.status_light)) {
                    model.lightCount += 10;
                    stateValue = 2;
                } else if (state_color == res.getColor(R.color.status_awake)) {
                    model.awakeCount += 10;
                    stateValue = 3;
                } else if (state_color == res.getColor(R.color.status_rem)) {
                    model.remCount += 10;
                    stateValue = 4;
                } else {
                    model.emptyCount += 10;
                    stateValue = 0;
                }
                // Uses the two-argument constructor, so the bar's count comes from SleepVolume's
                // default.
                model.volumeBars.add(new SleepVolume(max, stateValue));
            }
        }
    }

    /**
     * Works on legacy sample indexes and keeps the model's counters in line with any change.
     * Sample 0 becomes awake, with deep or light counts and durations moved to awake. Samples 1
     * and 2 are re-estimated, ignoring the stage passed in, and deep becomes light. Any later
     * sample keeps the stage it was given.
     */
    private static Stages modifyStage(SectionModel model, int k, float volume, int duration, int base_db, Stages stage, long startDate) {
        // 每段记录的前三个状态会被调整
        if (k == 0) {
            if (stage == Stages.EMPTY) {
                stage = Stages.AWAKE;
            } else if (stage == Stages.DEEP) {
                stage = Stages.AWAKE;
                model.deepCount--;
                model.deepDuration = model.deepDuration - duration;
                model.awakeCount++;
                model.awakeDuration = model.awakeDuration + duration;
            } else if (stage == Stages.LIGHT) {
                stage = Stages.AWAKE;
                model.lightCount--;
                model.lightDuration = model.lightDuration - duration;
                model.awakeCount++;
                model.awakeDuration = model.awakeDuration + duration;
            }
        } else if (k == 1 || k == 2) {
            // Re-estimation uses the volume given, which may be a neighbour's borrowed value.
            stage = stageEstimator.estimateStage(base_db, volume, startDate);
            if (stage == Stages.DEEP) {
                stage = Stages.LIGHT;
                model.deepCount--;
                model.deepDuration = model.deepDuration - duration;
                model.lightCount++;
                model.lightDuration = model.lightDuration + duration;
            }
        }
        String tag = "BD::modStages, return  = " + stage;
        // The returned stage, not the model counters, decides the bar's state code.
        return stage;
    }

    /**
     * The five-minute counterpart of adjustStageByIndex: bar 0 (the first five minutes) becomes
     * awake unless it is REM or awake, and bars 1 and 2 (up to 15 minutes) turn deep into light.
     */
    private static Stages adjustEarlyStage(int k, Stages stage) {
        // 第一个分段调整为清醒
        if (k < 1) {
            if (stage == Stages.EMPTY)
                stage = Stages.AWAKE;
            else if (stage == Stages.DEEP)
                stage = Stages.AWAKE;
            else if (stage == Stages.LIGHT)
                stage = Stages.AWAKE;
        }
        // 第二、三个分段不存在深睡
        else if (k < 3 && stage == Stages.DEEP) {
            stage = Stages.LIGHT;
        }
        return stage;
    }

    // 连续深睡之后接连续浅睡时，把浅睡开头的一部分标记为快速眼动（按分钟统计）
    private static void markRemEpochsStrict(SectionModel model) {
        // Reads stages from the bars' state codes and changes codes in place; per-minute bars make
        // each relabel worth one counter unit.
        List<SleepVolume> volumes = model.volumeBars;
        // At most this many minutes per light run become REM.
        int remCandidatesNum = 30;
        // 符合条件
        int since = 15;
        // Both the deep run and the light run after it must reach this length, 15 minutes, before
        // REM is marked.
        Stages lastStage = null;
        int continuousL = 0;
        int lastContinuousLIndex = 0;
        int lastContinuousDIndex = 0;
        int continuousD = 0;
        for (int k = 0; k < volumes.size(); k++) {
            SleepVolume volume = volumes.get(k);
            Stages stage = StageEstimator.stageForState(volume.getStateValue());
            // A light run ends when a non-light bar arrives; the marking happens then, so a light
            // run reaching the last bar is never marked here.
            if (stage != Stages.LIGHT && continuousL >= since) {
                // 满足状态的时长，平均分成两半
                int half = (lastContinuousLIndex - lastContinuousDIndex) / 2;
                // Example: deep ends at index 20 and light runs to 40, so half is 10 and bars 21
                // to 30 become REM. A 100-minute light run is capped at 30.
                if (half >= remCandidatesNum) {
                    half = remCandidatesNum;
                }
                // REM starts right after the deep run, at the front of the light run.
                int start = lastContinuousDIndex + 1;
                int end = start + half;
                for (int j = start; j < end; j++) {
                    model.remCount++;
                    model.lightCount--;
                    model.volumeBars.get(j).setStateValue(4);
                }
                continuousL = 0;
                continuousD = 0;
            }

            // A new deep run restarts its count; the last deep index follows the run's end.
            if (stage == Stages.DEEP) {
                if (lastStage != Stages.DEEP) {
                    continuousD = 0;
                }
                continuousD++;
                lastContinuousDIndex = k;
            } else {
                // Light counts only after a long enough deep run; any other stage, or light after
                // a short deep run, clears both counters.
                if (continuousD >= since && stage == Stages.LIGHT) {
                    if (lastStage != Stages.LIGHT) {
                        continuousL = 0;
                    }
                    continuousL++;
                    lastContinuousLIndex = k;
                } else {
                    continuousL = 0;
                    continuousD = 0;
                }
            }
            lastStage = stage;
        }
    }

    // 同样的快速眼动规则，按5分钟分段统计，记录末尾的浅睡段也参与判断
    private static void markRemEpochsLoose(SectionModel model) {
        // Same rule as markRemEpochsStrict on five-minute bars; counters move by 5 per bar to stay
        // in minutes.
        List<SleepVolume> volumes = model.volumeBars;
        // Six bars, that is 30 minutes, at most per light run.
        int remCandidatesNum = 6;
        // 符合条件
        int since = 15 / 5;
        // 15 / 5 gives 3 bars, the same 15 minutes as the strict rule.
        Stages lastStage = null;
        int continuousL = 0;
        int lastContinuousLIndex = 0;
        int lastContinuousDIndex = 0;
        int continuousD = 0;
        for (int k = 0; k < volumes.size(); k++) {
            SleepVolume volume = volumes.get(k);
            Stages stage = StageEstimator.stageForState(volume.getStateValue());
            if (stage != Stages.LIGHT && continuousL >= since) {
                // 满足状态的时长，平均分成两半
                int half = (lastContinuousLIndex - lastContinuousDIndex) / 2;
                if (half >= remCandidatesNum) {
                    half = remCandidatesNum;
                }
                int start = lastContinuousDIndex + 1;
                int end = start + half;
                for (int j = start; j < end; j++) {
                    model.remCount += 5;
                    model.lightCount -= 5;
                    model.volumeBars.get(j).setStateValue(4);
                }
                continuousL = 0;
                continuousD = 0;
            }

            if (stage == Stages.DEEP) {
                if (lastStage != Stages.DEEP) {
                    continuousD = 0;
                }
                continuousD++;
                lastContinuousDIndex = k;
            } else {
                if (continuousD >= since && stage == Stages.LIGHT) {
                    if (lastStage != Stages.LIGHT) {
                        continuousL = 0;
                    }
                    continuousL++;
                    lastContinuousLIndex = k;
                    // Unlike the strict rule, a qualifying light run that reaches the last bar is
                    // marked too, using k as its end.
                    if (k == volumes.size() - 1 && continuousL >= since) {
                        int half = (k - lastContinuousDIndex) / 2;
                        if (half >= remCandidatesNum) {
                            half = remCandidatesNum;
                        }
                        int start = lastContinuousDIndex + 1;
                        int end = start + half;
                        for (int j = start; j < end; j++) {
                            model.remCount += 5;
                            model.lightCount -= 5;
                            model.volumeBars.get(j).setStateValue(4);
                        }
                        continuousL = 0;
                        continuousD = 0;
                    }
                } else {
                    continuousL = 0;
                    continuousD = 0;
                }
            }
            lastStage = stage;
        }
    }

    /**
     * Rebuilds the stage totals from merged legacy bars, in bar count units. Walking from the end,
     * a light bar that follows a deep bar, both at least MIN_STAGE_MINUTES long, has its front
     * part split off as a REM bar. Finally the total duration and the milliseconds per unit are
     * recomputed.
     */
    private static void computeSectionStats(SectionModel model) {
        List<SleepVolume> volumes = model.volumeBars;
        model.deepCount = 0;
        model.deepDuration = 0;
        model.lightCount = 0;
        model.lightDuration = 0;
        model.awakeCount = 0;
        model.awakeDuration = 0;
        model.emptyDuration = 0;
        model.remDuration = 0;
        // Walking backward lets a REM bar be inserted at k without it being visited again, because
        // the loop moves on to k - 1, the deep bar.
        for (int k = volumes.size() - 1; k >= 0; k--) {
            SleepVolume volume = volumes.get(k);
            // Bar length scaled by durationUnit; this uses the unit the model had before this
            // method updates it at the end.
            long total = volume.getCount() * model.durationUnit;
            if (volume.getStateValue() == 1) {
                model.deepDuration += volume.getCount();
                model.deepCount++;
            } else if (volume.getStateValue() == 2) {
                model.lightDuration += volume.getCount();
                model.lightCount++;
            } else if (volume.getStateValue() == 3) {
                model.awakeDuration += volume.getCount();
                model.awakeCount++;
            } else if (volume.getStateValue() == 0) {
                model.emptyDuration += volume.getCount();
            }

            // Both lengths are compared in scaled units, so with durationUnit 1 they are plain
            // counts.
            if (volume.getStateValue() == 2 && total >= StageEstimator.MIN_STAGE_MINUTES * model.durationUnit) {
                int lastIndex = k - 1;
                if (lastIndex >= 0 && lastIndex < volumes.size()) {
                    SleepVolume lastSection = volumes.get(lastIndex);
                    long ld = lastSection.getCount() * model.durationUnit;
                    if (lastSection.getStateValue() == 1 && ld >= StageEstimator.MIN_STAGE_MINUTES * model.durationUnit) {
                        // 快速眼动取补偿时长，和上一个深睡段最大补偿时长中间值
                        long fix = (long) clampFloat(0, total >> 1, StageEstimator.MAX_REM_SHIFT);
                        // fix is half the light length, capped at MAX_REM_SHIFT. With unit 1, a
                        // light count of 40 and a cap of at least 20, rp is 20 and the light bar
                        // keeps 20.
                        long rp = fix / model.durationUnit;
                        long lp = (total - fix) / model.durationUnit;
                        // 从当前浅睡段中切出快速眼动段
                        volume.setCount((int) lp);
                        // Inserted at k, so the REM bar sits between the deep bar and the
                        // shortened light bar.
                        volumes.add(k, new SleepVolume(volume.getVolume(), 4, (int) rp));
                        model.remDuration += rp;
                        model.lightDuration -= rp;
                    }
                }
            }
        }
        // REM is not part of this sum, so minutes moved from light to REM drop out of duration.
        model.duration = model.deepDuration + model.lightDuration + model.awakeDuration + model.emptyDuration;
        long startDate = model.sectionStartDate;
        long endDate = model.sectionEndDate;
        // 结束时间减开始时间，取正数
        long diff = Math.abs(endDate - startDate);
        // Guards the division; a model with no counted bars keeps a unit of 1.
        if (model.duration == 0) {
            model.durationUnit = 1;
        } else {
            // Integer milliseconds per counted unit, for example 28,800,000 ms over 480 units
            // gives 60,000.
            model.durationUnit = diff / model.duration;
        }
    }

    /**
     * Uniform value in [min, max), because nextFloat is below 1; a min above max gives a value in
     * (max, min].
     */
    public static float randomBetween(final float min, final float max) {
        return min + (max - min) * RANDOM.nextFloat();
    }

    /**
     * Returns two prebuilt sections parsed from a fixed JSON literal. Their sample lists are empty
     * and their bars already carry volumes, five-minute counts and state codes, so they can be
     * shown without a rebuild.
     */
    public static List<SectionModel> loadSampleSections() {
        // The raw List cast works because Gson builds SectionModel items from the TypeToken's
        // type.
        return (List) JsonUtil.fromJson("[{\"ambientNoise\":-1,\"appVcode\":211,\"awakeCount\":20,\"awakeDuration\":0,\"baseDb\":32,\"customFactors\":\"[]\",\"deepCount\":148,\"deepDuration\":0,\"deleted\":0,\"duration\":0,\"durationGoal\":28800000,\"durationUnit\":1,\"emptyCount\":0,\"emptyDuration\":0,\"endSampleId\":6450,\"factors\":\"[]\",\"fallAsleepDuration\":-1,\"feedback\":0,\"lightCount\":180,\"lightDuration\":0,\"mark\":0,\"newScore\":6.6,\"percent\":100,\"pushed\":2,\"rating\":1,\"remCount\":15,\"remDuration\":0,\"samples\":[],\"sectionEndDate\":1652225880000,\"sectionRatings\":4,\"sectionStartDate\":1652204160000,\"section_id\":973760401294491600,\"serviceEndTime\":-1,\"serviceStartTime\":-1,\"startSampleId\":6089,\"totalCount\":363,\"type\":0,\"volumeBars\":[{\"count\":5,\"stateValue\":3,\"volume\":102.77008},{\"count\":5,\"stateValue\":3,\"volume\":49.006584},{\"count\":5,\"stateValue\":3,\"volume\":54.444813},{\"count\":5,\"stateValue\":2,\"volume\":49.956993},{\"count\":5,\"stateValue\":2,\"volume\":49.124763},{\"count\":5,\"stateValue\":2,\"volume\":52.77432},{\"count\":5,\"stateValue\":2,\"volume\":36.9},{\"count\":5,\"stateValue\":1,\"volume\":28.3},{\"count\":5,\"stateValue\":1,\"volume\":27.7},{\"count\":5,\"stateValue\":3,\"volume\":62},{\"count\":5,\"stateValue\":2,\"volume\":49.6},{\"count\":5,\"stateValue\":2,\"volume\":51.1},{\"count\":5,\"stateValue\":2,\"volume\":45.2},{\"count\":5,\"stateValue\":2,\"volume\":35.8},{\"count\":5,\"stateValue\":1,\"volume\":26.6},{\"count\":5,\"stateValue\":1,\"volume\":29.9},{\"count\":5,\"stateValue\":2,\"volume\":43.9},{\"count\":5,\"stateValue\":2,\"volume\":42},{\"count\":5,\"stateValue\":2,\"volume\":39.6},{\"count\":5,\"stateValue\":1,\"volume\":29.5},{\"count\":5,\"stateValue\":1,\"volume\":32.2},{\"count\":5,\"stateValue\":2,\"volume\":37.6},{\"count\":5,\"stateValue\":2,\"volume\":37.5},{\"count\":5,\"stateValue\":1,\"volume\":32.2},{\"count\":5,\"stateValue\":1,\"volume\":22},{\"count\":5,\"stateValue\":1,\"volume\":21.4},{\"count\":5,\"stateValue\":1,\"volume\":25.9},{\"count\":5,\"stateValue\":2,\"volume\":40.5},{\"count\":5,\"stateValue\":2,\"volume\":44.8},{\"count\":5,\"stateValue\":1,\"volume\":25.7},{\"count\":5,\"stateValue\":1,\"volume\":28},{\"count\":5,\"stateValue\":1,\"volume\":30.5},{\"count\":5,\"stateValue\":1,\"volume\":31.8},{\"count\":5,\"stateValue\":1,\"volume\":25},{\"count\":5,\"stateValue\":2,\"volume\":34.4},{\"count\":5,\"stateValue\":1,\"volume\":30.7},{\"count\":5,\"stateValue\":1,\"volume\":27.8},{\"count\":5,\"stateValue\":1,\"volume\":28.9},{\"count\":5,\"stateValue\":1,\"volume\":28.7},{\"count\":5,\"stateValue\":1,\"volume\":30.9},{\"count\":5,\"stateValue\":2,\"volume\":46.7},{\"count\":5,\"stateValue\":1,\"volume\":28},{\"count\":5,\"stateValue\":2,\"volume\":40.1},{\"count\":5,\"stateValue\":1,\"volume\":32},{\"count\":5,\"stateValue\":1,\"volume\":31.9},{\"count\":5,\"stateValue\":1,\"volume\":26.9},{\"count\":5,\"stateValue\":1,\"volume\":33.2},{\"count\":5,\"stateValue\":4,\"volume\":37.1},{\"count\":5,\"stateValue\":4,\"volume\":54},{\"count\":5,\"stateValue\":2,\"volume\":48.8},{\"count\":5,\"stateValue\":2,\"volume\":39},{\"count\":5,\"stateValue\":1,\"volume\":32.2},{\"count\":5,\"stateValue\":1,\"volume\":29.5},{\"count\":5,\"stateValue\":1,\"volume\":30.6},{\"count\":5,\"stateValue\":4,\"volume\":34.2},{\"count\":5,\"stateValue\":2,\"volume\":35.1},{\"count\":5,\"stateValue\":2,\"volume\":34.5},{\"count\":5,\"stateValue\":1,\"volume\":32.2},{\"count\":5,\"stateValue\":2,\"volume\":44.6},{\"count\":5,\"stateValue\":2,\"volume\":47.5},{\"count\":5,\"stateValue\":2,\"volume\":42},{\"count\":5,\"stateValue\":2,\"volume\":38.6},{\"count\":5,\"stateValue\":2,\"volume\":35.5},{\"count\":5,\"stateValue\":2,\"volume\":44},{\"count\":5,\"stateValue\":2,\"volume\":49.9},{\"count\":5,\"stateValue\":2,\"volume\":43.9},{\"count\":5,\"stateValue\":2,\"volume\":36.4},{\"count\":5,\"stateValue\":2,\"volume\":35.9},{\"count\":5,\"stateValue\":2,\"volume\":36.7},{\"count\":5,\"stateValue\":2,\"volume\":50.6},{\"count\":5,\"stateValue\":2,\"volume\":46.7},{\"count\":5,\"stateValue\":2,\"volume\":42.3},{\"count\":3,\"stateValue\":1,\"volume\":32.9}]},{\"ambientNoise\":-1,\"appVcode\":211,\"awakeCount\":25,\"awakeDuration\":0,\"baseDb\":32,\"customFactors\":\"[]\",\"deepCount\":210,\"deepDuration\":0,\"deleted\":0,\"duration\":0,\"durationGoal\":28800000,\"durationUnit\":1,\"emptyCount\":0,\"emptyDuration\":0,\"endSampleId\":6088,\"factors\":\"[]\",\"fallAsleepDuration\":-1,\"feedback\":0,\"lightCount\":187,\"lightDuration\":0,\"mark\":0,\"newScore\":8.6,\"noiseType\":[3,0],\"percent\":100,\"pushed\":2,\"rating\":1,\"remCount\":40,\"remDuration\":0,\"samples\":[],\"sectionEndDate\":1652138280000,\"sectionRatings\":4,\"sectionStartDate\":1652110620000,\"section_id\":973368073329311700,\"serviceEndTime\":-1,\"serviceStartTime\":-1,\"startSampleId\":5628,\"totalCount\":462,\"type\":0,\"volumeBars\":[{\"count\":5,\"stateValue\":3,\"volume\":59.316494},{\"count\":5,\"stateValue\":2,\"volume\":49.136833},{\"count\":5,\"stateValue\":2,\"volume\":44.77692},{\"count\":5,\"stateValue\":2,\"volume\":39.199436},{\"count\":5,\"stateValue\":2,\"volume\":37.684734},{\"count\":5,\"stateValue\":1,\"volume\":33.342754},{\"count\":5,\"stateValue\":3,\"volume\":55.960167},{\"count\":5,\"stateValue\":3,\"volume\":56.709747},{\"count\":5,\"stateValue\":2,\"volume\":35.3},{\"count\":5,\"stateValue\":1,\"volume\":23.5},{\"count\":5,\"stateValue\":1,\"volume\":26.2},{\"count\":5,\"stateValue\":1,\"volume\":20.4},{\"count\":5,\"stateValue\":1,\"volume\":22.5},{\"count\":5,\"stateValue\":1,\"volume\":22},{\"count\":5,\"stateValue\":1,\"volume\":20.3},{\"count\":5,\"stateValue\":1,\"volume\":23.5},{\"count\":5,\"stateValue\":1,\"volume\":19.7},{\"count\":5,\"stateValue\":1,\"volume\":21.7},{\"count\":5,\"stateValue\":4,\"volume\":53.9},{\"count\":5,\"stateValue\":4,\"volume\":49.7},{\"count\":5,\"stateValue\":2,\"volume\":37.3},{\"count\":5,\"stateValue\":2,\"volume\":34.3},{\"count\":5,\"stateValue\":1,\"volume\":30.4},{\"count\":5,\"stateValue\":1,\"volume\":32.4},{\"count\":5,\"stateValue\":2,\"volume\":42},{\"count\":5,\"stateValue\":2,\"volume\":42.7},{\"count\":5,\"stateValue\":1,\"volume\":25},{\"count\":5,\"stateValue\":2,\"volume\":37.6},{\"count\":5,\"stateValue\":1,\"volume\":26.5},{\"count\":5,\"stateValue\":1,\"volume\":30.7},{\"count\":5,\"stateValue\":2,\"volume\":42.8},{\"count\":5,\"stateValue\":2,\"volume\":45.7},{\"count\":5,\"stateValue\":1,\"volume\":23.4},{\"count\":5,\"stateValue\":2,\"volume\":45},{\"count\":5,\"stateValue\":2,\"volume\":45.8},{\"count\":5,\"stateValue\":1,\"volume\":32.8},{\"count\":5,\"stateValue\":1,\"volume\":27.6},{\"count\":5,\"stateValue\":1,\"volume\":22.1},{\"count\":5,\"stateValue\":1,\"volume\":20.3},{\"count\":5,\"stateValue\":1,\"volume\":27.2},{\"count\":5,\"stateValue\":2,\"volume\":49.4},{\"count\":5,\"stateValue\":1,\"volume\":21.9},{\"count\":5,\"stateValue\":1,\"volume\":23.4},{\"count\":5,\"stateValue\":2,\"volume\":53.4},{\"count\":5,\"stateValue\":2,\"volume\":49.2},{\"count\":5,\"stateValue\":2,\"volume\":35.4},{\"count\":5,\"stateValue\":1,\"volume\":32.8},{\"count\":5,\"stateValue\":1,\"volume\":24.2},{\"count\":5,\"stateValue\":1,\"volume\":21.1},{\"count\":5,\"stateValue\":4,\"volume\":34.6},{\"count\":5,\"stateValue\":4,\"volume\":43.8},{\"count\":5,\"stateValue\":2,\"volume\":44},{\"count\":5,\"stateValue\":2,\"volume\":42.1},{\"count\":5,\"stateValue\":2,\"volume\":34.7},{\"count\":5,\"stateValue\":1,\"volume\":33.1},{\"count\":5,\"stateValue\":1,\"volume\":28},{\"count\":5,\"stateValue\":1,\"volume\":31.2},{\"count\":5,\"stateValue\":1,\"volume\":27.1},{\"count\":5,\"stateValue\":2,\"volume\":34.3},{\"count\":5,\"stateValue\":1,\"volume\":22},{\"count\":5,\"stateValue\":1,\"volume\":27.1},{\"count\":5,\"stateValue\":1,\"volume\":19.3},{\"count\":5,\"stateValue\":1,\"volume\":24.9},{\"count\":5,\"stateValue\":1,\"volume\":22.2},{\"count\":5,\"stateValue\":1,\"volume\":23.3},{\"count\":5,\"stateValue\":4,\"volume\":47.3},{\"count\":5,\"stateValue\":4,\"volume\":52.1},{\"count\":5,\"stateValue\":4,\"volume\":45.2},{\"count\":5,\"stateValue\":4,\"volume\":52.3},{\"count\":5,\"stateValue\":2,\"volume\":44.4},{\"count\":5,\"stateValue\":2,\"volume\":40.8},{\"count\":5,\"stateValue\":2,\"volume\":36.8},{\"count\":5,\"stateValue\":2,\"volume\":41.6},{\"count\":5,\"stateValue\":1,\"volume\":24.6},{\"count\":5,\"stateValue\":1,\"volume\":27},{\"count\":5,\"stateValue\":1,\"volume\":31.1},{\"count\":5,\"stateValue\":1,\"volume\":32.7},{\"count\":5,\"stateValue\":1,\"volume\":30.4},{\"count\":5,\"stateValue\":2,\"volume\":50.8},{\"count\":5,\"stateValue\":3,\"volume\":54.7},{\"count\":5,\"stateValue\":3,\"volume\":55.3},{\"count\":5,\"stateValue\":2,\"volume\":53.3},{\"count\":5,\"stateValue\":2,\"volume\":51.6},{\"count\":5,\"stateValue\":2,\"volume\":35.9},{\"count\":5,\"stateValue\":2,\"volume\":42.6},{\"count\":5,\"stateValue\":2,\"volume\":44.7},{\"count\":5,\"stateValue\":2,\"volume\":36.6},{\"count\":5,\"stateValue\":2,\"volume\":36.9},{\"count\":5,\"stateValue\":1,\"volume\":31.1},{\"count\":5,\"stateValue\":2,\"volume\":39.8},{\"count\":5,\"stateValue\":2,\"volume\":47.2},{\"count\":5,\"stateValue\":2,\"volume\":50.6},{\"count\":2,\"stateValue\":2,\"volume\":53.1}]}]",
                new com.google.gson.reflect.TypeToken<List<SectionModel>>() {}.getType());
    }

    /**
     * Returns the display color for a state code; unknown codes, including 0, fall to the empty
     * color.
     */
    @ColorInt
    public static int getStageColor(Context context, int stateValue) {
        // The same code order is used when buildBarsFromSamples decodes saved colors.
        switch (stateValue) {
            case 1:
                return context.getResources().getColor(R.color.status_deep);
            case 2:
                return context.getResources().getColor(R.color.status_light);
            case 3:
                return context.getResources().getColor(R.color.status_awake);
            case 4:
                return context.getResources().getColor(R.color.status_rem);
            default:
                return context.getResources().getColor(R.color.status_empty);
        }
    }

    /**
     * Adds each bar's count to its stage counter and to totalCount without clearing them first, so
     * the caller must reset the counters to get totals rather than running sums.
     */
    public static void countStages(SectionModel model) {
        for (SleepVolume volume : model.volumeBars) {
            switch (volume.getStateValue()) {
                case 1:
                    model.deepCount += volume.count;
                    break;
                case 2:
                    model.lightCount += volume.count;
                    break;
                case 3:
                    model.awakeCount += volume.count;
                    break;
                case 4:
                    model.remCount += volume.count;
                    break;
                default:
                    model.emptyCount += volume.count;
                    break;
            }
            // Every bar, including the empty ones, adds to the total.
            model.totalCount += volume.count;
        }
    }

    /**
     * Assumes min <= max; with min above max, any value below min returns min, and any other value
     * returns max.
     */
    public static float clampFloat(float min, float value, float max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }
}
