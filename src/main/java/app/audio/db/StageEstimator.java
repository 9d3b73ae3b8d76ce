package app.audio.db;

import com.evdavan.aio.bean.SectionModel;
import com.evdavan.aio.bean.Stages;

/**
 * Sleep stage of a volume against the base dB: at most base + LOW_THRESHOLD is deep, at most
 * base + HIGH_THRESHOLD light, above that awake; -1 (no data) is empty. State values are
 * DEEP 1, LIGHT 2, AWAKE 3, REM 4, EMPTY 0.
 */
public class StageEstimator {

    /**
     * dB above the base; SleepRecordUtils sets 2/22 (new rules) or 5/25 (old) before each build.
     */
    public static int LOW_THRESHOLD = 2;
    public static int HIGH_THRESHOLD = 22;
    /**
     * Legacy bars count milliseconds: a light bar of at least 15 minutes after a deep bar of at
     * least 15 minutes gets up to 30 minutes split off as REM.
     */
    public static int MIN_STAGE_MINUTES = 15 * 60 * 1000;
    public static float MAX_REM_SHIFT = 30 * 60 * 1000F;

    public StageEstimator() {
    }

    public static float lowThreshold(float baseDb, long time) {
        return baseDb + LOW_THRESHOLD;
    }

    public static float highThreshold(float baseDb, long time) {
        return baseDb + HIGH_THRESHOLD;
    }

    public Stages estimateStage(int baseDb, float volume, long sectionStart) {
        if (volume < 0) {
            return Stages.EMPTY;
        }
        if (volume <= lowThreshold(baseDb, sectionStart)) {
            return Stages.DEEP;
        }
        if (volume <= highThreshold(baseDb, sectionStart)) {
            return Stages.LIGHT;
        }
        return Stages.AWAKE;
    }

    public int toStateValue(Stages stage) {
        switch (stage) {
            case DEEP:
                return 1;
            case LIGHT:
                return 2;
            case AWAKE:
                return 3;
            case REM:
                return 4;
            default:
                return 0;
        }
    }

    public static Stages stageForState(int stateValue) {
        switch (stateValue) {
            case 1:
                return Stages.DEEP;
            case 2:
                return Stages.LIGHT;
            case 3:
                return Stages.AWAKE;
            case 4:
                return Stages.REM;
            default:
                return Stages.EMPTY;
        }
    }

    /**
     * State value of the stage, adding count (minutes) to the section's counter of that stage.
     */
    public int toStateValueForSection(SectionModel model, Stages stage, int count) {
        switch (stage) {
            case DEEP:
                model.deepCount += count;
                break;
            case LIGHT:
                model.lightCount += count;
                break;
            case AWAKE:
                model.awakeCount += count;
                break;
            case REM:
                model.remCount += count;
                break;
            default:
                model.emptyCount += count;
                break;
        }
        return toStateValue(stage);
    }
}
