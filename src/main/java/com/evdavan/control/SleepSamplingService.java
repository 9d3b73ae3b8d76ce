/*
 * Runs a foreground service that listens to the microphone and reads the accelerometer through one
 * background loop, for as long as the static sRunning flag stays set. Once a minute the loop
 * stores a summary sample, re-estimates the sleep stage and adjusts the audioBaseDb noise
 * threshold. While a section id is known, sounds at or above that threshold are encoded into short
 * MP3 clips; each kept clip is stored in the database, trimmed to a few per hour and sent to a
 * model for labelling. onCreate starts the loop, onDestroy clears sRunning to end it and saves the
 * learned threshold for the next run.
 */
package com.evdavan.control;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.lifecycle.MutableLiveData;

import app.logging.core.Log2;
import app.audio.db.SampleDbHelper;
import app.audio.db.SleepAnalyzer;
import app.audio.db.Mp3DbHelper;

import com.naman14.androidlame.AndroidLame;
import com.naman14.androidlame.LameBuilder;
import com.evdavan.aio.R;
import com.evdavan.aio.activity.MainActivity;
import com.evdavan.aio.bean.ManageAudioEntity;
import com.evdavan.aio.bean.Stages;
import com.evdavan.aio.music.MusicPlayerUtils;
import com.evdavan.aio.sleeping.SleepingActivity;
import com.evdavan.aio.sleeping.SleepingFragment;
import com.evdavan.control.alarm.AlarmForegroundService;
import com.evdavan.control.play.Mp3Paths;
import com.evdavan.control.sampling.ScreenEventReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import util.AudioLogger;
import util.IntervalChecker;
import util.IoUtils;
import util.JsonUtil;
import util.TaskRunner;
import util.TimeSync;
import util.navigation.ContextUtil;
import util.predictor.ModelPredictor;
import util.ui.PreferenceUtil;
import util.analytics.FirebaseEventUtil;

public class SleepSamplingService extends Service {

    /**
     * Channel id for the ongoing foreground notification that buildNotification creates.
     */
    public static final String CHANNEL_ID = "service";
    public static final int NOTIFICATION_ID = 1984153269;
    public static final String KEY_SLEEPING_API_PREF = "key_sleeping_api_pref";
    public static final String KEY_AUDIO_BASE_DB = "audio_base_db";
    /**
     * Volume threshold in dB that starts an MP3 clip and counts as quiet in QuietTimer; loaded
     * from preferences in onCreate, moved every five minutes by the loop, and its history average
     * is saved in onDestroy.
     */
    public static float audioBaseDb = 35F;
    /**
     * Volatile because onDestroy clears it on the main thread while the sampling thread polls it
     * as its loop condition; startSample also uses it so a second loop is not started.
     */
    public static volatile boolean sRunning = false;
    /**
     * Last measured level, or -3 when the recorder failed to start or a buffer gave no positive dB
     * value; every loop pass posts it to volumeLiveData.
     */
    public static float currentDb;
    /**
     * Section id read from SleepingActivity when the loop starts; -1 means no section, and then no
     * MP3 clip is started.
     */
    public static long sectionStartId = -1L;
    public static MutableLiveData<Float> volumeLiveData = new MutableLiveData<>();
    public static final String TAG = "SleepSamplingService";
    private static final long MIN_SECTION_START_TIME = 1630598400000L;
    public static final long ONE_MINUTE_MS = 1 * 60 * 1000L;
    /**
     * When set, it gets the recorder's recording state once, just after the loop has tried to
     * start recording.
     */
    public static SleepSamplingService.RecordingStateListener recordingStateListener = null;
    private static final int SAMPLE_RATE = 8000;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_FORMAT = 2;
    /**
     * Cached result of AudioRecord.getMinBufferSize; it sets the length of the short buffer each
     * read fills.
     */
    private static Integer minBufferSize;
    private static final float MIN_ACC_DELTA = 0.0001F;
    /**
     * Current estimate, written by updateSleepState and read by checkSleepTimeout; onDestroy sets
     * it back to AWAKE.
     */
    public static Stages sleepState = Stages.AWAKE;
    public static boolean sStarted = false;
    /**
     * Set while the app is routed back into an unfinished night (SplashActivity, MainActivity), so
     * app-open ads and the home interstitial stay away; cleared when the night is stopped.
     */
    public static boolean stopRequested = false;

    private final String sleepChannelId;
    /**
     * Makes the 12-hour reminder show at most once per service instance; onDestroy cancels the
     * reminder only when this is set.
     */
    private boolean reminderShown = false;
    /**
     * Starts at 0, so on the first pass the elapsed time far exceeds a minute and a sample is
     * stored at once.
     */
    private long lastMinuteTime;
    private long mp3StartTime;
    private SleepAnalyzer stageAnalyzer;
    private AudioRecord audioRecord;
    private long sampleCount;
    private float minDb;
    private float avgDb;
    private float lastMaxDb;
    private SleepAnalyzer baseDbAnalyzer;
    private AndroidLame androidLame;
    private long lastAccTime;
    private NotificationManager notificationManager;
    long sleepStartTime;
    private ScreenEventReceiver screenEventReceiver;
    /**
     * One audioBaseDb value per five-minute update; onDestroy saves their average as the next
     * start value.
     */
    private final List<Float> baseDbHistory = new ArrayList<>();
    /**
     * Set by startSample from isDaytimeStart; it picks the day base dB instead of the night one
     * and enables the day updates in updateBaseDb.
     */
    private boolean daytimeSection = false;
    /**
     * Collects each minute's avgDb; five entries together make one audioBaseDb update.
     */
    List<Float> avgDbWindow = new ArrayList<>();
    Calendar calendar;
    /**
     * Rounded volume of every buffer written into the current clip; downsampled into JSON when the
     * clip is stored.
     */
    List<Integer> mp3Volumes = new ArrayList<>();
    public boolean recordingMp3;
    public static final String THREAD_POOL_NAME = "SamplingService_ThreadPool";
    int bufferSize = 1024;
    int bufferMultiplier = 2;
    /**
     * Starts at -3 and is reset to a large negative value each minute, so the first max() call
     * always takes the measured level.
     */
    private float maxDb = -3F;
    /**
     * One accelerometer reading per second per axis; maxDelta reduces each list to its largest
     * step once a minute and clears it.
     */
    private final List<Float> accXList = new ArrayList<>();
    private final List<Float> accYList = new ArrayList<>();
    private final List<Float> accZList = new ArrayList<>();
    private final Runnable samplingRunnable = new Runnable() {
        // Runs the model on a stored clip; result 0 sets label index 2 and result 2 sets label
        // index 1, any other result leaves the row unchanged.
        private void predictMp3(long mp3Id, File mp3File, Mp3DbHelper dbHelper) {
            ModelPredictor.predictMp3(getAppContext(), mp3Id, mp3File, (predictedId, result, predictedFile, list) -> {
                if (result == 0L) {
                    dbHelper.updateLabelIndex(predictedId, 2);
                } else if (result == 2L) {
                    dbHelper.updateLabelIndex(predictedId, 1);
                }
            });
        }

        @Override
        public void run() {
            // Checked once per loop start; without the permission every pass sleeps one second and
            // skips audio, while accelerometer data and minute samples still go on.
            boolean hasAudioPermission = SleepingActivity.isPermissionGranted(getAppContext());
            try {
                getAudioRecord().startRecording();
            } catch (Throwable e) {
                e.printStackTrace();
                currentDb = -3.0F;
            }

            try {
                if (recordingStateListener != null) {
                    int recordingState = getAudioRecord().getRecordingState();
                    recordingStateListener.onRecordingStateChange(recordingState);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // A zero or negative value is an error code from AudioRecord, and the audio buffer
            // cannot be sized, so the loop does not start.
            if (SleepSamplingService.getMinBufferSize() <= 0) {
                return;
            }

            // Output room for the encoder grows with the input length; for a minimum buffer of 640
            // it is 7200 + 1280 × 1.25 = 8800 bytes.
            byte[] mp3inbuffer = new byte[(int) (7200D + (double) (SleepSamplingService.getMinBufferSize() * 2) * 1.25D)];
            short[] audioData = new short[SleepSamplingService.getMinBufferSize()];
            int bufferReadResult = 0;
            FileOutputStream fileOutputStream = null;
            sectionStartId = SleepingActivity.readSectionStartId(getAppContext(), -1L);
            File mp3File = null;
            // Lives for the whole loop and is reset each time a clip ends, so quiet time from one
            // clip does not carry into the next.
            SleepSamplingService.QuietTimer quietTimer = new SleepSamplingService.QuietTimer();

            if (SleepSamplingService.this.baseDbAnalyzer == null) {
                SleepSamplingService.this.baseDbAnalyzer = new SleepAnalyzer();
            }

            // Start time of the clip being finished, kept apart from the mp3StartTime field
            // because that field is reset as soon as the clip ends.
            long mp3StartTimeMs = 0L;
            float totalVolume = 0.0F;
            float volume = 0.0F;
            long recordingCounter = 0L;
            int loopCount = 0;
            boolean isMp3Recoding;
            while (sRunning) {
                if (!hasAudioPermission) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Returns the number of shorts read, 0 when nothing could be read after one
                    // retry, or a negative error code.
                    bufferReadResult = SleepSamplingService.this.readAudio(audioData);

                    // A negative read is handled by restarting the recorder; calculateDb then
                    // returns 0 for this pass, so currentDb becomes -3.
                    if (bufferReadResult < 0) {
                        SleepSamplingService.this.restartRecording();
                    }

                    // volume keeps the raw result, which can be -Infinity for a silent buffer;
                    // clip start and quiet checks below use it rather than the clamped currentDb.
                    volume = SleepSamplingService.this.calculateDb(audioData, bufferReadResult);
                    if (volume > 0.0F) {
                        currentDb = volume;
                    } else {
                        currentDb = -3F;
                    }
                }

                sampleCount++;
                long index = SleepSamplingService.this.getMinuteTime();
                volumeLiveData.postValue(currentDb);
                SleepSamplingService.this.minDb = Math.min(SleepSamplingService.this.minDb, currentDb);
                SleepSamplingService.this.maxDb = Math.max(SleepSamplingService.this.maxDb, currentDb);
                // Each new level weighs half: an avgDb of 40 and a reading of 50 give 45, and
                // right after a reset the 0 start gives 25 for a reading of 50.
                SleepSamplingService.this.avgDb = (SleepSamplingService.this.avgDb + currentDb) / 2.0F;
                float baseDb;
                if (SleepSamplingService.this.daytimeSection) {
                    baseDb = SleepAnalyzer.dayBaseDb;
                } else {
                    baseDb = SleepAnalyzer.nightBaseDb;
                }

                // Both intervals use the system clock, while the stored minute index from
                // getMinuteTime may come from TimeSync instead.
                long elapsed = System.currentTimeMillis() - SleepSamplingService.this.lastMinuteTime;
                long sinceLastAcc = System.currentTimeMillis() - SleepSamplingService.this.lastAccTime;

                float mAccMaxX = (AccelerometerHelper.getInstance(getAppContext())).lastX;
                float mAccMaxY = (AccelerometerHelper.getInstance(getAppContext())).lastY;
                float mAccMaxZ = (AccelerometerHelper.getInstance(getAppContext())).lastZ;
                SampleDbHelper dbHelper = SampleDbHelper.getInstance(getAppContext());

                long _id;
                // Keeps about one accelerometer reading per second however fast the audio loop
                // spins.
                if (sinceLastAcc >= 1000L) {
                    SleepSamplingService.this.lastAccTime = System.currentTimeMillis();
                    SleepSamplingService.this.accXList.add(mAccMaxX);
                    SleepSamplingService.this.accYList.add(mAccMaxY);
                    SleepSamplingService.this.accZList.add(mAccMaxZ);
                }

                // once a minute: store the sample and update the sleep state and the base volume
                if (elapsed >= ONE_MINUTE_MS) {
                    SleepSamplingService.this.lastMinuteTime = System.currentTimeMillis();
                    mAccMaxX = SleepSamplingService.this.maxDelta(SleepSamplingService.this.accXList);
                    mAccMaxY = SleepSamplingService.this.maxDelta(SleepSamplingService.this.accYList);
                    mAccMaxZ = SleepSamplingService.this.maxDelta(SleepSamplingService.this.accZList);
                    // On the first pass elapsed is the whole epoch time, so 1000 ms is stored as
                    // the duration instead; later passes store the real time since the last
                    // sample.
                    _id = dbHelper.insertSample(sectionStartId
                            , SleepSamplingService.this.minDb
                            , SleepSamplingService.this.maxDb
                            , SleepSamplingService.this.avgDb
                            , SleepSamplingService.this.sampleCount
                            , index,
                            loopCount == 0 ? 1000L : elapsed
                            , (int) 1L, baseDb, mAccMaxX, mAccMaxY, mAccMaxZ);
                    // Must run after the insert, since it averages the ten sample ids ending at
                    // the new _id.
                    SleepSamplingService.this.updateBaseDb(sectionStartId, _id);
                    SleepSamplingService.this.updateSleepState(mAccMaxX, mAccMaxY, mAccMaxZ, SleepSamplingService.this.avgDb, baseDb);
                    SleepSamplingService.this.avgDbWindow.add(SleepSamplingService.this.avgDb);
                    SleepSamplingService.this.checkSleepTimeout(SleepSamplingService.this.sleepStartTime);
                    // Every five minutes the mean of the window is blended into audioBaseDb: base
                    // 35 with averages summing to 200 gives (35 + 40) / 2 = 37.5, and the result
                    // is held at no less than 30 in hours 3 to 5 and no less than 35 otherwise.
                    if (SleepSamplingService.this.avgDbWindow.size() == 5) {
                        mAccMaxX = 0.0F;

                        for (Float avg : SleepSamplingService.this.avgDbWindow) {
                            mAccMaxX += avg;
                        }

                        // Hours are counted from 1, so 0 to 59 minutes after the start is hour 1;
                        // past hour 9 the window is not cleared, it grows past five entries and no
                        // further update happens.
                        long sleepHour = Math.abs(System.currentTimeMillis() - SleepSamplingService.this.sleepStartTime) / 3600000L + 1L;
                        if (sleepHour <= 9L) {
                            SleepSamplingService.audioBaseDb = (SleepSamplingService.audioBaseDb + mAccMaxX / 5.0F) / 2.0F;
                            if (sleepHour >= 3L && sleepHour <= 5L) {
                                if (SleepSamplingService.audioBaseDb < 30.0F) {
                                    SleepSamplingService.audioBaseDb = 30.0F;
                                }
                            } else if (SleepSamplingService.audioBaseDb < 35.0F) {
                                SleepSamplingService.audioBaseDb = 35.0F;
                            }

                            SleepSamplingService.this.baseDbHistory.add(SleepSamplingService.audioBaseDb);
                            SleepSamplingService.this.avgDbWindow.clear();
                            Log2.e("audioBaseDb>>" + SleepSamplingService.audioBaseDb);
                        }
                    }
                    // Kept before the reset so a clip that ends in the next minute can store how
                    // far the previous minute's peak lay above audioBaseDb.
                    SleepSamplingService.this.lastMaxDb = SleepSamplingService.this.maxDb;
                    // Large start values so the next min() and max() calls take the first measured
                    // level of the new minute.
                    SleepSamplingService.this.minDb = 2.14748365E9F;
                    SleepSamplingService.this.maxDb = -2.14748365E9F;
                    SleepSamplingService.this.avgDb = 0.0F;
                    SleepSamplingService.this.sampleCount = 0L;
                }

                if (sectionStartId != -1L) {
                    // Same hour count as above; hour 11 starts ten full hours after the sleep
                    // start.
                    long hours = Math.abs(System.currentTimeMillis() - SleepSamplingService.this.sleepStartTime) / 3600000L + 1L;
                    MusicPlayerUtils musicPlayer = MusicPlayerUtils.INSTANCE;
                    // No clip starts while music plays, while the alarm rings, or more than 10 hours
                    // after the start; a clip already going ends below and is kept as any other.
                    if (SleepSamplingService.this.recordingMp3 || (!musicPlayer.isPlaying() && !AlarmForegroundService.isAlarmPlaying && hours <= 10L)) {
                        // A clip starts on the first buffer at or above audioBaseDb; a silent
                        // buffer gives -Infinity and so never starts one.
                        isMp3Recoding = volume >= SleepSamplingService.audioBaseDb;
                        if (!SleepSamplingService.this.recordingMp3 && isMp3Recoding) {
                            SleepSamplingService.this.recordingMp3 = true;
                            SleepSamplingService.this.mp3Volumes.clear();
                            SleepSamplingService.this.mp3StartTime = System.currentTimeMillis();
                            SleepingFragment.sDebugMp3Recording = true;
                            // The start time goes into the file path, and the stream is opened at
                            // once so encoded frames can be appended pass by pass.
                            String path = Mp3Paths.newMp3Path(SleepSamplingService.this.getAppContext(), SleepSamplingService.this.mp3StartTime);
                            mp3File = SleepSamplingService.this.safeCreateFile(path);
                            fileOutputStream = SleepSamplingService.this.safeCreateStream(mp3File);
                            totalVolume = 0.0F;
                            recordingCounter = 0L;
                        }

                        if (SleepSamplingService.this.recordingMp3) {
                            // Only a positive read is encoded; a clip can then stay open over
                            // failed reads until one of its end conditions holds.
                            if (bufferReadResult > 0) {
                                int encodedSize = SleepSamplingService.this.encodeMp3(audioData, bufferReadResult, mp3inbuffer);
                                if (encodedSize > 0) {
                                    SleepSamplingService.this.safeWriteMp3(fileOutputStream, mp3inbuffer, encodedSize);
                                    SleepSamplingService.this.mp3Volumes.add(Math.round(volume));
                                    totalVolume += volume;
                                    ++recordingCounter;
                                }
                            }

                            // Time since the clip started; it is replaced by the real file length
                            // from the metadata below when that can be read.
                            long recordEndTimeMs = System.currentTimeMillis() - SleepSamplingService.this.mp3StartTime;
                            // A clip ends when the service stops, the alarm rings, it passes one
                            // minute, the level stays under audioBaseDb for more than 5 seconds,
                            // or music starts playing.
                            if (!sRunning || AlarmForegroundService.isAlarmPlaying || recordEndTimeMs > ONE_MINUTE_MS || quietTimer.isLongTimeQuiet2(volume, SleepSamplingService.audioBaseDb, 5000L) || musicPlayer.isPlaying()) {
                                quietTimer.reset();
                                SleepSamplingService.this.recordingMp3 = false;
                                mp3StartTimeMs = SleepSamplingService.this.mp3StartTime;
                                SleepSamplingService.this.mp3StartTime = System.currentTimeMillis();
                                SleepingFragment.sDebugMp3Recording = false;
                                if (fileOutputStream != null) {
                                    // Flushing writes the frames still held by the encoder before
                                    // the stream is closed, so the file ends with all encoded
                                    // audio.
                                    SleepSamplingService.this.flushMp3(mp3inbuffer, fileOutputStream);
                                    SleepSamplingService.this.closeStream(fileOutputStream);
                                }

                                if (mp3File != null) {
                                    long resultDuration = SleepSamplingService.this.getMp3Duration(mp3File);
                                    if (resultDuration != -1L) {
                                        recordEndTimeMs = resultDuration;
                                    }

                                    // Truncated mean of the written buffers, for example 40, 42
                                    // and 44 give 42; a clip with no written buffer stores 0.
                                    long avgDb = recordingCounter > 0L ? (long) (totalVolume / (float) recordingCounter) : 0L;
                                    // Hour bucket of the clip start, counted from 1: a clip
                                    // starting 150 minutes after the sleep start falls in hour 3.
                                    long hour = Math.abs(mp3StartTimeMs - SleepSamplingService.this.sleepStartTime) / 3600000L + 1L;
                                    Mp3DbHelper dbHelper1 = Mp3DbHelper.getInstance(SleepSamplingService.this.getAppContext());
                                    // Clips of 5 seconds or less are deleted and never reach the
                                    // database.
                                    if (recordEndTimeMs > 5000L) {
                                        float max = SleepSamplingService.this.lastMaxDb - SleepSamplingService.audioBaseDb;
                                        float[] volumeArray = AudioLogger.downsampleNoise(SleepSamplingService.this.mp3Volumes);
                                        String hourlyPeakString = JsonUtil.INSTANCE.toJson(volumeArray);
                                        long mp3Id = dbHelper1.insertMp3(mp3File.getName(), mp3File.length(), mp3StartTimeMs, recordEndTimeMs, avgDb, hour, max, hourlyPeakString, sectionStartId);
                                        // Clips already stored for the same section and hour,
                                        // including the one just inserted.
                                        List<ManageAudioEntity.AudioEntity> preHourAudioList = dbHelper1.queryBySectionAndZone(sectionStartId, true, hour);
                                        boolean hasTodayMp3College = false;
                                        int mp3College;
                                        // number of recordings kept for this hour
                                        if (hour > 2L && hour <= 5L) {
                                            mp3College = 2;
                                        } else {
                                            mp3College = 1;
                                        }

                                        // Every entry from position mp3College onward is removed
                                        // from disk and database; with three entries in hour 4,
                                        // only the third is removed.
                                        if (preHourAudioList.size() > mp3College) {
                                            for (; mp3College < preHourAudioList.size(); ++mp3College) {
                                                File mp3CollegeFile = new File(Mp3Paths.findMp3Path(SleepSamplingService.this.getAppContext(), (preHourAudioList.get(mp3College)).fileName));
                                                // If the clip just stored is among those removed, it
                                                // is not sent to the model.
                                                if (mp3CollegeFile.getAbsolutePath().equals(mp3File.getAbsolutePath())) {
                                                    hasTodayMp3College = true;
                                                }

                                                mp3CollegeFile.delete();
                                                dbHelper1.deleteMp3((preHourAudioList.get(mp3College)).mp3Id);
                                            }
                                        }

                                        if (!hasTodayMp3College) {
                                            File finalMp3File = mp3File;
                                            // Prediction runs on a separate task so the audio loop
                                            // keeps reading; the final file reference is needed
                                            // for the lambda.
                                            TaskRunner.execute("ModelPredictor", () -> predictMp3(mp3Id, finalMp3File, dbHelper1));
                                        }
                                    } else {
                                        mp3File.delete();
                                    }

                                    SleepSamplingService.this.mp3Volumes.clear();
                                }
                            }
                        }
                    }
                }
                // Only the first pass sees 0 here, which picks the 1000 ms duration for the first
                // stored sample.
                loopCount++;
            }

            try {
                // After the loop ends, any frames still in the encoder are written; a write to a
                // closed or null stream is caught inside safeWriteMp3.
                if (SleepSamplingService.this.getAndroidLame() != null) {
                    int outputSize = SleepSamplingService.this.getAndroidLame().flush(mp3inbuffer);
                    if (outputSize > 0) {
                        SleepSamplingService.this.safeWriteMp3(fileOutputStream, mp3inbuffer, outputSize);
                    }
                }

                // Runs once per loop end, after the last clip has been stored or dropped.
                SleepSamplingService.this.deleteOverTimeMp3();
                // drop the last file if it was never stored in the database
                if (mp3File != null && Mp3DbHelper.getInstance(getAppContext()).queryIdsByFileName(mp3File.getName()).size() == 0) {
                    mp3File.delete();
                }

            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                // The finally block frees the stream, the recorder and the encoder even when the
                // cleanup above throws.
                IoUtils.closeQuietly(fileOutputStream);
                SleepSamplingService.this.releaseAudioRecord();
                if (SleepSamplingService.this.androidLame != null) {
                    SleepSamplingService.this.androidLame.close();
                }

            }

        }
    };

    public SleepSamplingService() {
        // Id and name of the channel for the 12-hour reminder, kept apart from the foreground
        // channel.
        this.sleepChannelId =  "Check_Sleep";
        this.reminderShown = false;
        this.lastMinuteTime = 0L;
        this.mp3StartTime = 0L;
        this.sampleCount = 0L;
        // The same start value as the per-minute reset, so the first minute's min is its real
        // minimum rather than 0.
        this.minDb = 2.14748365E9F;
        this.avgDb = 0F;
        this.lastMaxDb = 0F;
        this.lastAccTime = 0L;
        this.daytimeSection = false;
        this.calendar = Calendar.getInstance();
    }

    private static NotificationManager getNotificationManager(Context context) {
        // The string is the platform's notification service name, the same one onCreate passes as
        // Context.NOTIFICATION_SERVICE.
        return (NotificationManager)context.getSystemService("notification");
    }

    public static void cancelNotification(Context context) {
        // Cancels by tag and id together, so only a notification posted with TAG as its tag is
        // removed.
        getNotificationManager(context).cancel(TAG, NOTIFICATION_ID);
        FirebaseEventUtil.logMessage(TAG, "cancelNotification, tag  = " + TAG);
    }

    /**
     * Called once per stored minute; lastSampleId - 10 to lastSampleId selects the last ten
     * samples for the average.
     */
    private void updateBaseDb(long sectionId, long lastSampleId) {
        Calendar now = Calendar.getInstance();
        // Calendar fields 11 and 12 are hour of day and minute, so the night base updates in the
        // minute 1:10, 2:10, 3:10 or 4:10 local time.
        int hour = now.get(11);
        int minute = now.get(12);
        if (hour == 1 && minute == 10 || hour == 2 && minute == 10 || hour == 3 && minute == 10 || hour == 4 && minute == 10) {
            float averageBaseDb = SampleDbHelper.getInstance(this.getAppContext()).querySamplesAverageBaseDb(sectionId, lastSampleId - 10L, lastSampleId, SleepAnalyzer.nightBaseDb);
            if (this.baseDbAnalyzer == null) {
                this.baseDbAnalyzer = new SleepAnalyzer();
            }

            this.baseDbAnalyzer.updateNightBaseDb(averageBaseDb);
        }

        if (this.daytimeSection) {
            int minutes = (int)((now.getTimeInMillis() - this.sleepStartTime) / ONE_MINUTE_MS);
            // For daytime sections the day base updates 30, 90, 150 and 210 minutes after the
            // start, an hour apart.
            if (minutes == 30 || minutes == 90 || minutes == 150 || minutes == 210) {
                float averageBaseDb = SampleDbHelper.getInstance(this.getAppContext()).querySamplesAverageBaseDb(sectionId, lastSampleId - 10L, lastSampleId, SleepAnalyzer.dayBaseDb);
                if (this.baseDbAnalyzer == null) {
                    this.baseDbAnalyzer = new SleepAnalyzer();
                }

                this.baseDbAnalyzer.updateDayBaseDb(averageBaseDb);
            }
        }

    }

    // volume in dB from the energy of the samples read
    private float calculateDb(short[] buffer, int bytesRead) {
        // Each square fits in an int, since 32768² is just over a billion, and a long sum of many
        // squares does not overflow.
        long sum = 0L;

        // The count is the result of the read, measured in shorts; zero or a negative error code
        // gives 0, which the caller maps to -3.
        if (bytesRead <= 0) {
            return 0.0F;
        }

        for(int index = 0; index < bytesRead; ++index) {
            sum += (long)(buffer[index] * buffer[index]);
        }

        // The sum covers the samples read and is divided by their count. Example: every sample
        // 100 gives mean 10000 and 40 dB. An all-zero buffer gives log10(0) = -Infinity, which the
        // caller maps to -3.
        double mean = (double)sum / (double)bytesRead;
        return (float)(10.0D * Math.log10(mean));
    }

    /**
     * maxDelta returns 1e-4 for fewer than two readings, which is under the 5e-4 limit here, so
     * the stage is then left as it was.
     */
    private void updateSleepState(float mAccMaxX, float mAccMaxY, float mAccMaxZ, float mAvg, float baseDb) {
        if ((double)mAccMaxX < 5.0E-4D) {
            return;
        }

        // With a positive average the analyzer decides first; when it does not say AWAKE, movement
        // refines it: any axis above 1 gives AWAKE, all axes at 0.05 or below give DEEP, anything
        // between gives LIGHT.
        if (mAvg > 0.0F) {
            sleepState = this.stageAnalyzer.getSleepStage((int)baseDb, mAvg, this.sleepStartTime);
            if (sleepState == Stages.AWAKE) {
                return;
            }

            if (mAccMaxX == -1.0F) {
                return;
            }

            if (mAccMaxX > 1.0F || mAccMaxY > 1.0F || mAccMaxZ > 1.0F) {
                sleepState = Stages.AWAKE;
                return;
            }

            if (mAccMaxX <= 0.05F && mAccMaxY <= 0.05F && mAccMaxZ <= 0.05F) {
                sleepState = Stages.DEEP;
            } else {
                sleepState = Stages.LIGHT;
            }
        } else {
            // Without a usable average the stage comes from movement alone, with the same limits
            // of 1 and 0.05.
            if (!(mAccMaxX > 1.0F) && !(mAccMaxY > 1.0F) && !(mAccMaxZ > 1.0F)) {
                if (mAccMaxX <= 0.05F && mAccMaxY <= 0.05F && mAccMaxZ <= 0.05F) {
                    sleepState = Stages.DEEP;
                } else {
                    sleepState = Stages.LIGHT;
                }
            } else {
                sleepState = Stages.AWAKE;
            }

            String message = "sleepState>>" + sleepState.name();
        }

    }

    // reminds once when the user is still awake 12 hours after the start
    private void checkSleepTimeout(long startTime) {
        if (reminderShown) {
            return;
        }

        // 43200000 ms is 12 hours; checked once a minute from the loop.
        if (System.currentTimeMillis() - startTime < 43200000L) {
            return;
        }

        if (sleepState != Stages.AWAKE) {
            return;
        }

        reminderShown = true;
        if (Build.VERSION.SDK_INT >= 26) {
            // The channel is created every time the reminder is built; 4 is the high importance
            // level and 1 is public lockscreen visibility.
            NotificationChannel channel = new NotificationChannel(this.sleepChannelId, this.sleepChannelId, 4);
            channel.setDescription("Sleep timeout reminder");
            channel.setLockscreenVisibility(1);
            if (this.notificationManager != null) {
                this.notificationManager.createNotificationChannel(channel);
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.getApplicationContext(), this.sleepChannelId);
        builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, NotifierRouterActivity.class), PendingIntent.FLAG_IMMUTABLE)).setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_logo)).setContentTitle(this.getResources().getString(R.string.app_name)).setSmallIcon(R.drawable.notifier_small_icon).setContentText(this.getResources().getString(R.string.check_sleep_notification_content)).setAutoCancel(true).setWhen(System.currentTimeMillis());
        Notification notification = builder.build();
        // 16 is the auto-cancel flag, set here on the built notification in addition to
        // setAutoCancel.
        notification.flags = 16;
        // The same fixed id is cancelled in onDestroy, so the reminder goes away when the service
        // stops.
        this.notificationManager.notify(-1545582432, notification);
    }

    private static int getMinBufferSize() {
        if (minBufferSize == null) {
            // Cached after the first call. AUDIO_FORMAT is 16-bit PCM.
            minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
        }

        return minBufferSize;
    }

    private void deleteOverTimeMp3() {
        try {
            SampleDbHelper sampleDbHelper = SampleDbHelper.getInstance(this.getAppContext());
            // Clips are removed only when the database has a section mark for this section, that
            // is, when the query does not return -1.
            long sectionMark = sampleDbHelper.querySectionMark(sectionStartId);
            if (sectionMark != -1L) {
                Mp3DbHelper mp3DbHelper = Mp3DbHelper.getInstance(this.getAppContext());

                List<ManageAudioEntity.AudioEntity> entities = mp3DbHelper.queryBySectionCompat(sectionStartId, true, ContextUtil.getVersionCode(this.getAppContext()));

                // Each file is deleted only after its database row was deleted, so no row is left
                // pointing to a removed file.
                for (ManageAudioEntity.AudioEntity entity : entities) {
                    if (mp3DbHelper.deleteMp3(entity.mp3Id)) {
                        File file = new File(Mp3Paths.findMp3Path(this.getAppContext(), entity.fileName));
                        boolean deleted = file.delete();
                        String message = "MP3::MAP::deleteOverTimeMp3 fileDeleted = " + deleted + ", " + entity.fileName;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Built lazily with 8000 Hz in and out, one channel and 32 kbit/s; if building throws, null is
     * returned and every caller skips encoding.
     */
    private AndroidLame getAndroidLame() {
        try {
            if (this.androidLame == null) {
                this.androidLame = (new LameBuilder()).setInSampleRate(SAMPLE_RATE).setOutChannels(1).setOutBitrate(32).setOutSampleRate(8000).build();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return this.androidLame;
    }

    @SuppressLint({"MissingPermission"})
    private AudioRecord getAudioRecord() {
        // Created only once per field value; the record buffer is bufferMultiplier × bufferSize =
        // 2048 bytes.
        if (this.audioRecord == null) {
            byte audioSource = 6;
            int recordBufferSize = this.bufferMultiplier * this.bufferSize;
            AudioRecord record = new AudioRecord(audioSource, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT, recordBufferSize);
            this.audioRecord = record;
        }

        return this.audioRecord;
    }

    public Context getAppContext() {
        return this.getApplicationContext();
    }

    private long getMinuteTime() {
        // While wasStatusBarShown is set the minute index is based on TimeSync.currentTime instead
        // of the device clock.
        if (MainActivity.wasStatusBarShown) {
            calendar.setTimeInMillis(TimeSync.currentTime());
        } else {
            calendar.setTimeInMillis(System.currentTimeMillis());
        }
        // Fields 13 and 14 are SECOND and MILLISECOND, so the value is the start of the minute:
        // 23:41:37.250 becomes 23:41:00.000. The time comes from TimeSync when wasStatusBarShown
        // is set, else from the system clock.
        calendar.set(13, 0);
        calendar.set(14, 0);

        return calendar.getTimeInMillis();
    }

    private void registerAccelerometer() {
        AccelerometerHelper accelerometerHelper = AccelerometerHelper.getInstance(this.getAppContext());
        accelerometerHelper.register();
    }

    private void startSampling() {
        // Starts the loop before reporting whether audio or only the accelerometer is the data
        // source.
        this.startSample();
        this.logDataSource();
    }

    // true when the section starts between 6:20 and 18:00
    public static boolean isDaytimeStart(long sectionStartTime) {
        boolean daytime = false;
        // Start times below MIN_SECTION_START_TIME, such as a missing value of 0, count as night.
        if (MIN_SECTION_START_TIME > sectionStartTime) {
            return false;
        } else {
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(sectionStartTime);
            int hour = start.get(11);
            int minute = start.get(12);
            int minuteOfDay = hour * 60 + minute;
            // 380 minutes is 6:20 and 1080 is 18:00; both bounds are excluded, so 6:20 exactly
            // counts as night and 6:21 as day.
            if (minuteOfDay > 380 && minuteOfDay < 1080) {
                daytime = true;
            }

            return daytime;
        }
    }

    // largest change between neighbouring values; the list is cleared afterwards
    private float maxDelta(List<Float> data) {
        // Example: readings 0.1, 0.3, 0.25 give steps 0.2 and 0.05, so 0.2 is returned; a list of
        // fewer than two readings is not cleared and gives 1e-4.
        if (data != null && data.size() >= 2) {
            float max = 0.0F;

            for(int index = 0; index < data.size(); ++index) {
                if (index > 0) {
                    float delta = (float)Math.abs(data.get(index) - data.get(index - 1));
                    max = Math.max(max, delta);
                }
            }

            data.clear();
            return max;
        } else {
            return 1.0E-4F;
        }
    }

    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        // Only screen-off broadcasts are delivered to ScreenEventReceiver.
        filter.addAction("android.intent.action.SCREEN_OFF");
        screenEventReceiver = new ScreenEventReceiver();
        this.registerReceiver(screenEventReceiver, filter);
    }

    /**
     * Returns the duration in milliseconds from the file's metadata, or -1 when reading or parsing
     * fails, for example when no duration is present.
     */
    private long getMp3Duration(File mp3File) {
        MediaMetadataRetriever retriever = null;

        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(mp3File.getAbsolutePath());
            return Long.parseLong(retriever.extractMetadata(9));
        } catch (Throwable e) {
            e.printStackTrace();
            return -1L;
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null when the path cannot make a File, such as a null path; the stream step then
     * also fails and yields null.
     */
    private File safeCreateFile(String uri) {
        File file = null;

        try {
            file = new File(uri);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return file;
    }

    /**
     * A null stream makes every later write, flush and close for that clip do nothing.
     */
    private FileOutputStream safeCreateStream(File file) {
        FileOutputStream stream = null;

        try {
            stream = new FileOutputStream(file);
            String message = "MP3::safeCreateStream, res = " + stream;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return stream;
    }

    /**
     * The same buffer is passed as both channels because the input is mono; the result is the
     * number of MP3 bytes written into mp3buffer, or 0 on failure.
     */
    private int encodeMp3(short[] buffer, int bytesRead, byte[] mp3buffer) {
        int encoded = 0;

        try {
            if (this.getAndroidLame() != null) {
                encoded = this.getAndroidLame().encode(buffer, buffer, bytesRead, mp3buffer);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return encoded;
    }

    /**
     * Writes out the encoder's held frames; it is called when a clip ends, before the stream
     * closes.
     */
    private void flushMp3(byte[] mp3buffer, FileOutputStream fos) {
        try {
            if (this.getAndroidLame() != null) {
                int flushed = this.getAndroidLame().flush(mp3buffer);
                if (flushed > 0) {
                    this.safeWriteMp3(fos, mp3buffer, flushed);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Flushes first, then closes quietly in the finally block so the stream is closed even if
     * flushing throws.
     */
    private void closeStream(FileOutputStream fos) {
        try {
            if (fos != null) {
                try {
                    fos.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            IoUtils.closeQuietly(fos);
        }

    }

    private int readAudio(short[] buffer) {
        int read = 0;

        try {
            // Reads up to getMinBufferSize shorts into the buffer, which is exactly that long; an
            // exception leaves the result at 0.
            read = getAudioRecord().read(buffer, 0, getMinBufferSize());
        } catch (Exception e) {
            // ignored, the read result stays 0
        }

        // A zero read is retried once after 100 ms; a negative result is returned unchanged so the
        // loop can restart the recorder.
        if (read == 0) {
            try {
                Thread.sleep(100L, 0);
                read = this.getAudioRecord().read(buffer, 0, getMinBufferSize());
            } catch (Exception e) {
                // ignored, the read result stays 0
            }
        }

        return read;
    }

    private void releaseAudioRecord() {
        try {
            // After stop and release the field is cleared, so the next getAudioRecord call builds
            // a new recorder.
            if (this.getAudioRecord() != null) {
                this.getAudioRecord().stop();
                this.getAudioRecord().release();
                this.audioRecord = null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    private void restartRecording() {
        try {
            // The short pause comes before startRecording is called again after a failed read.
            Thread.sleep(100L, 0);
            this.getAudioRecord().startRecording();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void safeWriteMp3(FileOutputStream fos, byte[] bytes, int len) {
        if (fos != null) {
            try {
                fos.write(bytes, 0, len);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private void logDataSource() {
        try {
            // A result of 0 is the granted state, which reports "aud"; otherwise "acc" is reported
            // as the data source.
            boolean hasRecordPermission = this.getAppContext().getPackageManager().checkPermission("android.permission.RECORD_AUDIO", this.getAppContext().getPackageName()) == 0;
            if (hasRecordPermission) {
                FirebaseEventUtil.sendStringEvent(this.getAppContext(), "data_src", "aud");
            } else {
                FirebaseEventUtil.sendStringEvent(this.getAppContext(), "data_src", "acc");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    private void startSample() {
        // Guarded by sRunning so a second start while the loop runs does nothing.
        if (sRunning) {
            return;
        } else {
            sRunning = true;
            // The stored start time is used when present, else the current time; it feeds the hour
            // counts, the day or night choice and the 12-hour check.
            sleepStartTime = SleepingActivity.readStartTime(this.getAppContext(), System.currentTimeMillis());
            this.daytimeSection = isDaytimeStart(sleepStartTime);

            try {
                // The loop runs on a named executor with one thread, away from the main thread
                // that runs the service callbacks.
                TaskRunner.getExecutor("SamplingService_ThreadPool", 1).execute(this.samplingRunnable);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private void unregisterScreenReceiver() {
        if (this.screenEventReceiver != null) {
            // The field is cleared so a second call finds null and does not unregister twice.
            this.unregisterReceiver(this.screenEventReceiver);
            this.screenEventReceiver = null;
        }
    }

    public Notification buildNotification(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            // Importance 3 with the sound turned off keeps the ongoing notification silent; the
            // channel is created only once notificationManager has been set in onCreate.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "sampling service", 3);
            channel.setDescription("sampling service");
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setSound(null, null);
            if (this.notificationManager != null) {
                this.notificationManager.createNotificationChannel(channel);
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), CHANNEL_ID);
        builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, NotifierRouterActivity.class), PendingIntent.FLAG_MUTABLE)).setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_logo)).setContentTitle(context.getResources().getString(R.string.app_name)).setSmallIcon(R.drawable.notifier_small_icon).setContentText(context.getResources().getString(R.string.notifier_running)).setWhen(System.currentTimeMillis());
        return builder.build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseEventUtil.logMessage(TAG, "onCreate");
        // Loaded before the loop starts, so the first minutes use the average saved by the last
        // onDestroy, or 35 when none exists.
        audioBaseDb = PreferenceManager.getDefaultSharedPreferences(this).getFloat(KEY_AUDIO_BASE_DB, 35F);
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Log2.e("audioBaseDb>>" + audioBaseDb);
        startSampling();
        registerAccelerometer();
        stageAnalyzer = new SleepAnalyzer();
        this.registerScreenReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the loop; the sampling thread then finishes its cleanup and releases the recorder
        // and encoder on its own.
        sRunning = false;
        sStarted = false;
        // Saves the average of this run's thresholds: values 36 and 38 store 37 for the next
        // start.
        if (baseDbHistory.size() != 0) {
            float sum = 0.0F;

            for (Float baseDb : baseDbHistory) {
                sum += baseDb;
            }

            PreferenceUtil.putFloatPref(KEY_AUDIO_BASE_DB, sum / (float)baseDbHistory.size());
            Log2.e("audioBaseDbDestroy>>" + sum / (float)baseDbHistory.size());
        }

        if (reminderShown) {
            notificationManager.cancel(-1545582432);
        }

        SleepingFragment.sDebugMp3Recording = false;
        AccelerometerHelper accelerometerHelper = AccelerometerHelper.getInstance(this.getAppContext());
        accelerometerHelper.unregister();
        // Writes 0 under the same key as KEY_SLEEPING_API_PREF when the service stops.
        IntervalChecker.putLong(this.getAppContext(), "key_sleeping_api_pref", 0L);
        FirebaseEventUtil.logMessage(TAG, "onDestroy");
        this.unregisterScreenReceiver();
        sleepState = Stages.AWAKE;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command, so the service enters the foreground with the microphone
        // type each time it is started.
        this.startForegroundCompat(NOTIFICATION_ID, this.buildNotification(this.getAppContext()));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public void startForegroundCompat(int id, Notification notification) {
        try {
            // From API 30 the microphone type is passed to startForeground; older versions use the
            // call without a type.
            if (Build.VERSION.SDK_INT >= 30) {
                this.startForeground(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                this.startForeground(id, notification);
            }

            FirebaseEventUtil.logMessage(TAG, "startForegroundFullOs");
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Returning null means a bind gets no interface; the service is used only by starting it.
        return null;
    }

    // tracks how long the volume has stayed below a threshold
    private static class QuietTimer {
        private long lastCheckTime;
        private long quietDurationMs;

        public QuietTimer() {
            this.reset();
        }

        /**
         * Counts at most once per second: the gaps since the last check are added while volume is
         * under quiet, and any louder check sets the sum back to 0; five quiet gaps of 1001 ms
         * give 5005 > 5000, so the fifth check returns true.
         */
        public boolean isLongTimeQuiet2(float volume, float quiet, long longTime) {
            boolean result = false;
            long elapsed = System.currentTimeMillis() - this.lastCheckTime;
            if (elapsed > 1000L) {
                this.lastCheckTime = System.currentTimeMillis();
                if ((double)volume < (double)quiet) {
                    this.quietDurationMs += elapsed;
                    if (this.quietDurationMs > longTime) {
                        result = true;
                    }
                } else {
                    this.quietDurationMs = 0L;
                }

                Log2.debug(String.format("MP3::isLongTimeQuiet(小于%s, 累计%ss) = 判定结果 / 当前音量 / 累计时长 = " + result + " / " + volume + " / " + this.quietDurationMs / 1000L + "s", quiet, longTime / 1000L));
            }

            return result;
        }

        /**
         * Called at construction and whenever a clip ends, so every clip starts with no quiet time
         * counted.
         */
        public void reset() {
            this.lastCheckTime = System.currentTimeMillis();
            this.quietDurationMs = 0L;
        }
    }

    /**
     * Gets the value of AudioRecord.getRecordingState after the loop has tried to start recording.
     */
    public interface RecordingStateListener {
        void onRecordingStateChange(int recordingState);
    }

    /**
     * Plain holder of a section id, its start date and a status code, with STATUS_ACTIVE,
     * STATUS_ERROR and STATUS_NONE as named status values.
     */
    public static class SectionRecord {
        public static final int STATUS_ACTIVE = 1;
        public static final int STATUS_ERROR = -2;
        public static final int STATUS_NONE = -1;
        public long sectionId;
        public long startDate;
        public long status;

        public SectionRecord(long sectionStartId, long startDate, long status) {
            this.sectionId = sectionStartId;
            this.startDate = startDate;
            this.status = status;
        }
    }
}
