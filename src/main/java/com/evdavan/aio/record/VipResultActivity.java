/*
 * Shows the scored report for one recorded sleep section, looked up through SampleDbHelper by the
 * id passed in EXTRA_SECTION_END_ID. onCreate loads the section, adds an ordered list of
 * DetailView panels to the scroll container, scores the section with calculateScore, stores the
 * score and the per-factor offsets, and saves the fall-asleep duration. onPostCreate then
 * refreshes each panel. The activity forwards permission results to every panel, shares a report
 * link once an upload through VipRecordDetailsViewModel has returned 200, and on stop may queue a
 * backup. Static helpers hold the two scoring formulas and the factor event naming.
 */
package com.evdavan.aio.record;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.math.MathUtils;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.evdavan.aio.R;
import com.evdavan.aio.activity.AboutActivity;
import com.evdavan.aio.bean.SectionModel;
import com.evdavan.aio.bean.UpdateEvent;
import com.evdavan.aio.viewmodel.VipRecordDetailsViewModel;
import com.evdavan.aio.vip.BackupHelper;
import com.evdavan.aio.vip.VipSettings;
import com.evdavan.control.admob.AdMobUtils;

import app.audio.db.SampleDbHelper;
import app.logging.core.Log2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import util.JsonUtil;
import util.SleepRecordUtils;
import util.TaskRunner;
import util.navigation.ContextUtil;
import util.analytics.FirebaseEventUtil;
import util.android.support.CommonActivity;
import util.android.widget.ToastUtils;
import util.ui.PreferenceUtil;

public class VipResultActivity extends CommonActivity {
    public static final String EXTRA_SECTION_END_ID = "extra_section_end_id";
    public static final String SLEEP_NOISES_DIR = "/sdcard/evdavan/sleepnoises/";
    private static final String SLEEP_NOISES_SUBPATH = "/evdavan/sleepnoises/";
    private static final String SDCARD_PATH = "/sdcard";
    /**
     * A value of -1 means the intent carried no section id, and saveFallAsleepDuration returns
     * early in that case.
     */
    private long sectionEndId = -1;
    private SectionModel section;
    private ArrayList<DetailView> detailViews;
    private ViewGroup scrollContainer;
    /**
     * Maps a factor index to its base score offset. It is filled in onCreate, and updateFactors
     * adds the same delta to each entry it reads.
     */
    private Map<Integer, Integer> factorScores = new HashMap<>();
    FactorDetailView factorDetailView;
    private VipSleepChartView scoreDetailView;
    private Mp3DetailView mp3DetailView;
    public View progressContainer;
    /**
     * Set once an upload returns 200, after which later share taps skip the upload.
     */
    private boolean shared = false;
    private VipRecordDetailsViewModel viewModel;

    private void initIntent() {
        if (getIntent() == null) return;
        sectionEndId = getIntent().getLongExtra(EXTRA_SECTION_END_ID, -1);

        // A negative id leaves section as it was. On first launch it therefore stays null, and
        // setupViews builds no panels.
        if (sectionEndId >= 0) {
            section = SampleDbHelper.getInstance(getContext()).querySection(sectionEndId);
            EventBus.getDefault().post(new UpdateEvent());
        }
    }

    private void setupViews() {
        // The listener is registered even when section is null, and onDestroy unregisters it.
        PreferenceUtil.registerSpListener(spListener);

        if (section != null) {
            // The list order is the on-screen order. backupSectionIfNeeded relies on Mp3DetailView
            // sitting at index 2.
            detailViews = new ArrayList<>();
            detailViews.add(scoreDetailView = new VipSleepChartView(getActivity(), section));
            detailViews.add(new DurGoalDetailView(getActivity(), section));
            detailViews.add(mp3DetailView = new Mp3DetailView(getActivity(), section));
            detailViews.add(new NoteDetailView(getActivity(), section));
            detailViews.add(factorDetailView = new FactorDetailView(getActivity(), section));
            detailViews.add(new ButtonDetailView(getActivity(), section));

            scrollContainer = findViewById(R.id.scroll_container);
            for (int i = 0; detailViews != null && i < detailViews.size(); i++) {
                DetailView detailView;
                // Each panel is created in its own try block, so a panel that throws is left out
                // while the rest still appear.
                try {
                    detailView = detailViews.get(i);
                    scrollContainer.addView(detailView.createView());
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            View mShareImg = findViewById(R.id.share_image);
            // The share button is wired only when a section exists, because shareReport reads
            // section.section_id.
            mShareImg.setOnClickListener((view) -> shareReport(view));
        }

        progressContainer = findViewById(R.id.progress_container);
    }

    private void shareReport(View view) {
        if (shared) {
            AboutActivity.shareText(getContext(), getString(R.string.report_share_title), getString(R.string.report_share_second_title) + " https://share.example/report-share.html?sid=" + section.section_id);

            FirebaseEventUtil.sendSimpleEvent(getContext(), "share_report_click");
            return;
        }

        try {
            // The section is uploaded once before its share link can be used
            viewModel.uploadSection(section, this).observe(this, new Observer<Integer>() {
                @Override
                public void onChanged(Integer integer) {
                    // Any code other than 200 leaves shared false, so the next tap uploads again.
                    if (integer == 200) {
                        shared = true;
                        AboutActivity.shareText(getContext(), getString(R.string.report_share_title), getString(R.string.report_share_second_title) + " https://share.example/report-share.html?sid=" + section.section_id);

                        FirebaseEventUtil.sendSimpleEvent(getContext(), "share_report_click");
                    } else {
                        ToastUtils.showToast(VipResultActivity.this, R.string.share_toase_failure, 0);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs through TaskRunner under BACKUP_TASK_KEY. When a backup is needed, it sets the
     * section's pushed state to 2 and passes an UpdateEvent with isBackup set to EventBus.getDefault().post.
     */
    private void backupSectionIfNeeded() {
        if (detailViews.get(2) instanceof Mp3DetailView) {
            boolean backupNeeded = BackupHelper.uploadSectionAndSounds(getContext(), section);
            long sectionId = section.section_id;
            Log2.log("mCurrentSection.section_id" + backupNeeded);
            if (backupNeeded) {
                SampleDbHelper.getInstance(getContext()).updatePushed(sectionId, 2);
                final UpdateEvent updateEvent = new UpdateEvent();
                updateEvent.isBackup = true;
                EventBus.getDefault().post(updateEvent);
            }
        }
    }

    /**
     * Called only from onStop, and only for VIP users with the auto_backup preference on. A null
     * section skips the backup.
     */
    private void autoBackup() {
        if (section == null) return;
        TaskRunner.execute(BackupHelper.BACKUP_TASK_KEY, () -> backupSectionIfNeeded());
    }

    // Refreshes the VIP-dependent views when the VIP flag changes
    private final SharedPreferences.OnSharedPreferenceChangeListener spListener
            = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
            if (isFinishing()) return;
            // Only the VIP flag matters: a change releases the chart panel and stops the audio
            // panel, and other keys do nothing.
            if ("key_int_is_vip".equals(s)) {
                if (scoreDetailView != null) scoreDetailView.release();
                if (mp3DetailView != null) mp3DetailView.onStop();
            }
        }
    };


    public static void logFactorEvent(Context context, String eventPrefix, int factor, long duration) {
        // For example, the prefix "Sleep_" with factor 2 sends an event named "Sleep_Water"
        // carrying duration as its value.
        FirebaseEventUtil.sendLongEvent(context, eventPrefix + getFactorName(factor), duration);
    }

    private void saveFallAsleepDuration() {
        // Nothing is written without both an id and a loaded section.
        if (sectionEndId == -1 || section == null) return;
        SampleDbHelper.getInstance(getContext()).updateSectionDurFallSleep(sectionEndId, section.fallAsleepDuration);
    }

    /**
     * Keeps the new score on the section and writes it under sectionEndId with -1 and the app's
     * version code. It must run after factorScores is filled, because updateFactors reads that map.
     */
    protected void updateSectionScore() {
        SectionModel section = this.section;
        if (section != null) {
            float newScore = computeScore(section);
            this.section.newScore = newScore;
            long appVcode = ContextUtil.getVersionCode(getContext());
            SampleDbHelper.getInstance(getContext()).updateSectionScore(sectionEndId, -1, newScore, appVcode);
            updateFactors(newScore);
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 899 with RESULT_OK stops the audio panel, and other results pass through
        // untouched.
        if (requestCode == 899 && resultCode == RESULT_OK) {
            if (mp3DetailView != null) mp3DetailView.onStop();
        }
    }

    @Override
    protected int getContentViewLayoutRes() {
        return R.layout.vip_result_activity;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.setTitle(R.string.result_sleep_evaluation);
        super.onCreate(savedInstanceState);
        // The interstitial ad loads only when the tracking switch parses to 1 and the user is not
        // VIP.
        if (FirebaseEventUtil.parseCount(FirebaseEventUtil.adTrackingSwitch) == 1 && !VipSettings.isVip()) {
            AdMobUtils.INSTANCE.loadInterstitialAd(this, "", true);
        }
        // initIntent must come first, because setupViews builds panels only when a section has
        // been found.
        initIntent();
        setupViews();

        // Score offset of each sleep factor
        factorScores.put(0, -8);
        factorScores.put(1, -10);
        factorScores.put(2, -5);
        factorScores.put(3, -10);
        factorScores.put(4, 18);
        factorScores.put(5, -27);
        factorScores.put(6, -12);
        factorScores.put(7, -12);
        factorScores.put(8, 14);
        factorScores.put(9, 10);
        factorScores.put(10, -15);
        factorScores.put(11, -21);

        updateSectionScore();

        // The duration is stored under sectionEndId, and the call does nothing when the id or
        // section is missing.
        saveFallAsleepDuration();
        PreferenceUtil.putLongPref("syncing_Report", 0);
        // viewModel is assigned only here. shareReport uses it, and shareReport can only run from
        // a tap after onCreate has returned.
        viewModel = new ViewModelProvider(this).get(VipRecordDetailsViewModel.class);
        viewModel.cleanOldAudioFiles(this);
    }

    @Override
    protected String getTag() {
        return "CommonActivity";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PreferenceUtil.unregisterSpListener(spListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // While the progress container is visible, Back only hides it and consumes the key.
            if (progressContainer != null && progressContainer.getVisibility() == View.VISIBLE) {
                progressContainer.setVisibility(View.GONE);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only sectionEndId and section are reloaded. The panels built in setupViews keep the
        // SectionModel they were constructed with.
        initIntent();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Panels are refreshed after onCreate has inflated them, each in its own try block so one
        // failure does not stop the others.
        for (int i = 0; detailViews != null && i < detailViews.size(); i++) {
            try {
                detailViews.get(i).refresh();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // The factor panel's edit controls are hidden after its refresh.
        if (factorDetailView != null) factorDetailView.setEditVisibility(View.GONE);

        FirebaseEventUtil.sendSimpleEvent(getContext(), "Result_Pro_Show");
    }





    public static String getFactorName(int index) {
        // Indices 1 to 4 have their own names, and any other index, including 0 and negatives,
        // maps to "Babycare".
        if (index == 1) return "Bathroom";
        else if (index == 2) return "Water";
        else if (index == 3) return "Love";
        else if (index == 4) return "Dream";
        else return "Babycare";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        String str2 = "onRequestPermissionsResult, requestCode, grantResults=" + requestCode + ", " + Arrays.toString(grantResults);

        // Every panel receives every result, and each decides whether the request code is its own.
        // Nothing happens when no panels were built.
        for (int i = 0; detailViews != null && i < detailViews.size(); i++) {
            detailViews.get(i).onPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onStop() {
        // The backup is queued before super.onStop runs.
        if (VipSettings.isVip() && PreferenceUtil.getBooleanPref("auto_backup", Boolean.FALSE)) {
            autoBackup();
        }
        super.onStop();
    }

    public static float computeScore(SectionModel section) {
        // deepPct is a percentage. With totalCount 0 it becomes Infinity when deepCount > 0,
        // giving a deep score of 6, or NaN when deepCount is also 0, where every comparison fails
        // and the last branch gives 13.
        float newScore = VipResultActivity.calculateScore(
                section.sectionEndDate - section.sectionStartDate,
                section.deepCount / (section.totalCount * 1.0f) * 100,
                section.fallAsleepDuration,
                section.sectionRatings);
        return newScore;
    }

    public void updateFactors(float newScore) {
        if (!TextUtils.isEmpty(section.factors)) {
            // Sections under three hours store an empty list and skip the factor math.
            if ((section.sectionEndDate - section.sectionStartDate) < 3 * 60 * 60 * 1000) {
                SampleDbHelper.getInstance(this).updateSectionFactorProportion(sectionEndId, "[]");
                return;
            }
            float newTotalProportion = SampleDbHelper.getInstance(this).queryRecentAverageScore(section.sectionStartDate);
            List<Integer> factors = JsonUtil.gson.fromJson(section.factors, new com.google.gson.reflect.TypeToken<List<Integer>>() {
            }.getType());
            List<Integer> scores = new ArrayList<>();
            // Example: a score of 7.3 gives 73. Against an average of 65 with factors [1, 4], the
            // delta is round(8 / 2) = 4, so the scores become [-10 + 4, 18 + 4] = [-6, 22].
            int eachDelta = Math.round((newScore * 10 - newTotalProportion) / (factors.size() * 1.0f));
            // When no recent average exists, the base offsets are stored unchanged.
            if (newTotalProportion == 0) {
                eachDelta = 0;
            }
            for (Integer i : factors) {
                // Every index in section.factors must be a key from 0 to 11 in factorScores,
                // otherwise unboxing the missing value throws.
                scores.add(factorScores.get(i) + eachDelta);
            }
            SampleDbHelper.getInstance(this).updateSectionFactorProportion(sectionEndId, JsonUtil.gson.toJson(scores));
            // The JSON is also kept in memory so that factorDetailView.refresh reads the new
            // values.
            section.factorProportion = JsonUtil.gson.toJson(scores);
            if (factorDetailView != null) factorDetailView.refresh();
        }
    }


    public static float calculateScore(long sleepDuration, float deepPct, long sleepLatency, long sleepAid) {
        float hours = sleepDuration / (3600 * 1000f);
        int durationScore = 5;
        int deepScore = 0;
        int sleepLatencyScore = 0;
        int sleepAidScore = 0;

        // Below 5 hours the duration score stays 5
        if (hours >= 4) {
            // y = 5 + (x - 4)/4.5 * 45
            durationScore = (int) ((5 + (hours - 4) / 4.5f * 45));
            durationScore = durationScore > 50 ? 50 : durationScore;
            durationScore = hours < 5 ? 5 : durationScore;
        }

        // Examples: 10 gives 1 + 5 × 2 = 11, 20 gives (int)(8 / 2) + 14 = 18, 45 gives 20 − ceil(5
        // / 3) = 18, and 70 gives 13 − ceil(10 / 5) = 11.
        if (deepPct > 85) {
            // between 85 to 100
            deepScore = 6;
        } else {
            if (deepPct <= 15) {
                // between 0 to 15
                deepScore = 1 + (int) (deepPct / 2) * 2;
            } else if (deepPct <= 23) {
                // between 15 to 23
                deepScore = (int) ((deepPct - 12) / 2) + 14;
            } else if (deepPct <= 40) {
                // between 23 to 40
                deepScore = 20;
            } else if (deepPct <= 49) {
                // between 40 to 49
                deepScore = 20 - (int) Math.ceil(deepPct % 10 / 3);
            } else if (deepPct <= 51) {
                // between 49 to 51
                deepScore = 16;
            } else if (deepPct <= 54) {
                // between 51 to 54
                deepScore = 15;
            } else if (deepPct <= 57) {
                // between 54 to 57
                deepScore = 14;
            } else if (deepPct <= 60) {
                // between 57 to 60
                deepScore = 13;
            } else {
                // between 60 to 85
                deepScore = 13 - (int) Math.ceil((deepPct - 60) / 5);
            }
        }

        // Sleep latency in minutes
        int minLat = (int) (sleepLatency / 60000);
        if (minLat == 0) {
            sleepLatencyScore = 15;
        } else if (minLat <= 30 && minLat > 0) {
            if (minLat <= 2) {
                sleepLatencyScore = 16;
            } else if (minLat <= 4) {
                sleepLatencyScore = 17;
            } else if (minLat <= 6) {
                sleepLatencyScore = 19;
            } else if (minLat <= 24) {
                // The step drops by 2 for every two minutes. For example, 7 gives 20, 10 gives 20
                // − 1 × 2 = 18, and 24 gives 20 − 8 × 2 = 4.
                sleepLatencyScore = 20 - (minLat - 7) / 2 * 2;
            } else if (minLat <= 26) {
                sleepLatencyScore = 3;
            } else {
                sleepLatencyScore = 2;
            }
        } else {
            // Negative latencies and those over 30 minutes both score 1.
            sleepLatencyScore = 1;
        }

        // A value of 0 is treated as 1, so it earns 2 points. A value of 3 earns 6.
        if (sleepAid == 0) sleepAid = 1;
        sleepAidScore = 2 * (int) sleepAid;

        // Example: 7h, 20% deep, 10 minutes latency and aid 0 give 35 + 18 + 18 + 2 = 73, which
        // becomes 7.3.
        float percent = (durationScore + deepScore + sleepLatencyScore + sleepAidScore) * 1.0f;
        int originScore = Math.round(percent);
        float score = originScore / 10f;
        return SleepRecordUtils.clampFloat(1f, score, 10f);
    }

    public static int calculateScoreFromSection(SectionModel section) {
        return calculateSectionScore(section.totalCount, section.awakeCount, section.deepCount,
                section.sectionEndDate - section.sectionStartDate, section.sectionRatings);
    }

    public static int calculateSectionScore(int totalCount, int awakeCount, int deepCount, long duration, long ratings) {
        // An empty section scores 0 and avoids dividing by zero below.
        if (totalCount == 0) return 0;
        // This is the share of counts that are not awake. For example, 3 awake out of 100 gives
        // 0.97, which earns 2.
        double scorePoint = (1 - awakeCount / (totalCount * 1.0f));
        int newScore = 0;
        if (scorePoint > 0.95) newScore = 2;
        else if (scorePoint > 0.85 && scorePoint <= 0.95) newScore = 1;

        scorePoint = deepCount / (totalCount * 1.0f);
        // The cast drops the half point, so this band adds 1. For example, 2 becomes (int)3.5 = 3.
        if (scorePoint > 0.2f && scorePoint <= 0.3f) newScore = (int) (newScore + 1.5f);
        else if (scorePoint > 0.3f) newScore += 3;

        // Durations from 6.5h to 8.5h inclusive earn 2, and all others earn 1.
        if (duration >= 6.5 * 60 * 60 * 1000 && duration <= 8.5 * 60 * 60 * 1000) newScore += 2;
        else newScore += 1;
        // Ratings of 2, 3 or any other value add nothing, the same as 1.
        if (ratings == 0) newScore += 1;
        else if (ratings == 4 || ratings == 5) newScore += 2;
        else if (ratings == 1) newScore += 0;

        // The sum therefore runs from 2 to 10. Example: 0.97 awake-free, 25% deep, 7h and rating 4
        // give 2 + 1 + 2 + 2 + 1 = 8.
        newScore += 1;
        return MathUtils.clamp(0, newScore, 10);
    }

}
