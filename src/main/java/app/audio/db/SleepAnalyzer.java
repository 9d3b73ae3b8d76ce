package app.audio.db;

import com.evdavan.aio.bean.Stages;

/**
 * Live sleep stage and the base dB ("quiet room" level) that SleepSamplingService stores with
 * every sample: nightBaseDb for night sections, dayBaseDb for daytime ones. The service
 * recalibrates them from the mean peak of the last samples.
 */
public class SleepAnalyzer {

    public static float nightBaseDb = SampleDbHelper.DEFAULT_BASE_DB;
    public static float dayBaseDb = SampleDbHelper.DEFAULT_BASE_DB;

    private final StageEstimator stageEstimator = new StageEstimator();

    public SleepAnalyzer() {
    }

    public void updateNightBaseDb(float averageBaseDb) {
        nightBaseDb = averageBaseDb;
    }

    public void updateDayBaseDb(float averageBaseDb) {
        dayBaseDb = averageBaseDb;
    }

    /**
     * Stage of one minute from its average dB against the base, by the same thresholds as the
     * stored report (StageEstimator).
     */
    public Stages getSleepStage(int baseDb, float minuteAvgDb, long sleepStartTime) {
        return stageEstimator.estimateStage(baseDb, minuteAvgDb, sleepStartTime);
    }
}
