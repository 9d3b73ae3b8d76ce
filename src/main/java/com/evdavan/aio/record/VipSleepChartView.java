/*
 * Shows one recorded sleep section as a detail card. The card has a bar chart of per-minute volume
 * colored by sleep stage, start and end times, stage percentages and durations, a 0–10 score with
 * a star rating, an abnormal-record notice, and a feedback link. The constructor builds everything
 * in a fixed order: inflate and bind views, show the score, fill section data, set the status,
 * then look up the view model used for feedback. In a VipResultActivity the score stays hidden
 * until the user taps a mood face. That tap saves a rating, recomputes and saves the score, and
 * then reveals it.
 */
package com.evdavan.aio.record;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.math.MathUtils;
import androidx.lifecycle.ViewModelProvider;

import util.ChartHelper;
import app.audio.db.SampleDbHelper;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.evdavan.aio.R;
import com.evdavan.aio.bean.SectionModel;
import com.evdavan.aio.bean.SleepVolume;
import com.evdavan.aio.viewmodel.VipRecordDetailsViewModel;
import com.evdavan.aio.vip.BackupHelper;
import com.evdavan.aio.vip.VipSettings;
import com.evdavan.view.CirclePercentView;
import com.evdavan.view.GradientBarRenderer;

import java.util.ArrayList;
import java.util.List;

import util.DialogUtil;
import util.DisplayTextUtil;
import util.MathUtil;
import util.SleepRecordUtils;
import util.SpanUtil;
import util.TimeFormatter;
import util.navigation.ContextUtil;
import util.android.widget.RoundRectLayout;
import util.android.widget.ToastUtils;
import util.analytics.FirebaseEventUtil;

public class VipSleepChartView extends DetailView {

    public static final String TAG = "VipBarChartView";
    private BarChart barChart;
    private TextView startText;
    private TextView endText;
    private CirclePercentView awakeCircle;
    private CirclePercentView lightCircle;
    private CirclePercentView deepCircle;
    private CirclePercentView remCircle;
    private TextView tvAwakeDuration;
    private TextView tvLightDuration;
    private TextView tvDeepDuration;
    private TextView tvRemDuration;
    private TextView sleepFallText;
    private TextView sleepDurationText;
    private TextView wakeUpText;
    private TextView sleepAfterText;
    private TextView noiseText;
    private TextView remText;
    /**
     * Assigned only when the host activity is an AppCompatActivity. It stays null otherwise, and
     * the feedback dialog then closes without submitting anything.
     */
    private VipRecordDetailsViewModel viewModel;
    private TextView errorReportText;
    private ImageView iconImage;
    private TextView titleText;
    private TextView descText;
    RoundRectLayout btnContainer;
    TextView btnText;

    private ViewGroup statusContainer;
    private TextView statusText;
    private ChartHelper chartHelper;
    private RatingBar ratingBar;


    private View scoreContainer;
    private TextView scoreText;
    private View moodContainer;
    /**
     * Five mood faces in layout order. Index i maps to rating i + 1, so ratings run from 1 to 5.
     */
    private ImageView[] moodImages;
    private final View.OnClickListener moodClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Outside a VipResultActivity, the activity is cast to VipRecordDetailsActivity. Taps
            // are ignored while its sectionEndId is -1, and this includes taps on the help icons.
            if (!isVipResult && ((VipRecordDetailsActivity) activity).sectionEndId == -1) {
                return;
            }
            // The mood faces are matched by identity, and the help icons by id. One listener
            // serves all seven views.
            if (v == moodImages[0] || v == moodImages[1] || v == moodImages[2]
                    || v == moodImages[3] || v == moodImages[4]) {
                onMoodClicked(v);
            } else if (v.getId() == R.id.ic_question) {
                FirebaseEventUtil.sendSimpleEvent(appContext, "Re_Dtls_Pro_score_explanation");
                DialogUtil.showDialog(activity,
                        R.string.score,
                        R.string.question_dialog_score_content,
                        -1,
                        R.string.sleeping_activity_low_battery_button,
                        -1,
                        R.color.dialog_btn_text,
                        R.color.base_dlg_bg,
                        true,
                        null,
                        null
                );
            } else if (v.getId() == R.id.noise_help) {
                FirebaseEventUtil.sendSimpleEvent(appContext, "Re_Dtls_Pro_score_explanation");
                DialogUtil.showDialog(activity,
                        R.string.status_rem,
                        R.string.question_dialog_rem_content,
                        -1,
                        R.string.sleeping_activity_low_battery_button,
                        -1,
                        R.color.dialog_btn_text,
                        R.color.base_dlg_bg,
                        true,
                        null,
                        null
                );
            }
        }
    };

    /**
     * Evaluated once, when the instance initializers run after the superclass constructor returns.
     * It therefore depends on activity having been set by then.
     */
    private final boolean isVipResult = activity instanceof VipResultActivity;

    /**
     * Selects only the tapped face and deselects the other four. It then saves the rating and a
     * recomputed score to the database. Finally it shows the score in place of the mood row and
     * tells a VipResultActivity about the new score. Any failure is printed and swallowed, so the
     * UI may be updated only partway.
     */
    private void onMoodClicked(View clickView) {
        try {
            // Stays 0 if the clicked view is none of the faces. The listener only calls this for
            // faces, so in practice it ends between 1 and 5.
            int ratings = 0;
            for (int i = 0; i < moodImages.length; i++) {
                if (clickView == moodImages[i]) {
                    moodImages[i].setSelected(true);
                    ratings = i + 1;
                } else {
                    moodImages[i].setSelected(false);
                }
            }

            // Must be set before computeScore, which reads the section that holds the new rating.
            section.sectionRatings = ratings;

            // The rating is persisted immediately. The recomputed score is written separately
            // below with the app's version code.
            SampleDbHelper.getInstance(appContext).updateSectionRatings(section.section_id, section.sectionRatings);

            FirebaseEventUtil.sendSimpleEvent(appContext, "Result_Feeling_" + ratings);

            section.newScore = VipResultActivity.computeScore(section);

            long appVcode = ContextUtil.getVersionCode(appContext);
            // Passes -1 as the second argument and tags the score with the running app's version
            // code.
            SampleDbHelper.getInstance(appContext).updateSectionScore(section.section_id, -1, section.newScore, appVcode);
            updateScore(section.newScore);


            // Hides the mood row in the same step, because setScoreVisible derives the mood row's
            // visibility from the score container.
            setScoreVisible(true);
            FirebaseEventUtil.sendSimpleEvent(appContext, "Result_SleepScore_Show");

            if (activity instanceof VipResultActivity) {
                ((VipResultActivity) activity).updateFactors(section.newScore);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * The chart is display-only: touch, zoom and all axes, legend and description are off. The
     * left axis still fixes the minimum at 0, so bars rise from zero instead of from the smallest
     * volume.
     */
    private void configureChart(BarChart barChart) {
        barChart.setRenderer(new GradientBarRenderer(barChart, barChart.getAnimator(), barChart.getViewPortHandler()));
        barChart.setTouchEnabled(false);
        barChart.setPinchZoom(false);
        barChart.setScaleEnabled(false);
        barChart.setDoubleTapToZoomEnabled(false);
        barChart.animateY(800);
        barChart.getLegend().setEnabled(false);
        barChart.getDescription().setEnabled(false);
        barChart.setNoDataText(appContext.getString(R.string.record_detail_activity_edit_text_default));

        barChart.getAxisLeft().setEnabled(false);
        barChart.getAxisLeft().setAxisMinimum(0);
        barChart.getAxisRight().setEnabled(false);
        barChart.getXAxis().setEnabled(false);
    }

    /**
     * Inflates with no parent, so rootView has no layout params until the caller that gets it from
     * createView attaches it. The mood row starts hidden and the score visible. A
     * VipResultActivity reverses that at once.
     */
    private void initViews() {
        if (chartHelper == null) {
            chartHelper = new ChartHelper();
        }

        // Replaces any rootView the superclass may hold, so this must run before createView is
        // called.
        rootView = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.vip_detail_activity_item_chart, null);

        moodImages = new ImageView[5];

//        score & mood
        moodImages[0] = rootView.findViewById(R.id.mood_1_image);
        moodImages[1] = rootView.findViewById(R.id.mood_2_image);
        moodImages[2] = rootView.findViewById(R.id.mood_3_image);
        moodImages[3] = rootView.findViewById(R.id.mood_4_image);
        moodImages[4] = rootView.findViewById(R.id.mood_5_image);

        for (ImageView moodImage : moodImages) {
            moodImage.setOnClickListener(moodClickListener);
        }

        moodContainer = rootView.findViewById(R.id.mood_container);
        moodContainer.setVisibility(View.GONE);
        scoreContainer = rootView.findViewById(R.id.score_container);
        scoreContainer.setVisibility(View.VISIBLE);

        scoreContainer.setFocusableInTouchMode(true);
        scoreContainer.requestFocus();

        scoreText = rootView.findViewById(R.id.score_text_view);

        rootView.findViewById(R.id.ic_question).setOnClickListener(moodClickListener);
        rootView.findViewById(R.id.noise_help).setOnClickListener(moodClickListener);

        ratingBar = rootView.findViewById(R.id.rating_view);

        // On the result screen the user must rate first. setScoreVisible(false) hides the score
        // and shows the mood faces.
        if (isVipResult) {
            setScoreVisible(false);
        }
//      score & mood end

        statusContainer = rootView.findViewById(R.id.status_container);
        statusText = rootView.findViewById(R.id.status_text);

        barChart = rootView.findViewById(R.id.bar_chart);
        configureChart(barChart);

        startText = rootView.findViewById(R.id.start_text);
        endText = rootView.findViewById(R.id.end_text);
        awakeCircle = rootView.findViewById(R.id.circle_awake);
        deepCircle = rootView.findViewById(R.id.circle_deep);
        lightCircle = rootView.findViewById(R.id.circle_light);
        remCircle = rootView.findViewById(R.id.circle_rem);
        tvAwakeDuration = rootView.findViewById(R.id.tv_awake_duration);
        tvDeepDuration = rootView.findViewById(R.id.tv_deep_duration);
        tvLightDuration = rootView.findViewById(R.id.tv_light_duration);
        sleepFallText = rootView.findViewById(R.id.sleep_fall_text);//入睡点
        wakeUpText = rootView.findViewById(R.id.wake_up_text);//起床点
        sleepDurationText = rootView.findViewById(R.id.sleep_duration_text);//睡眠时间
        sleepAfterText = rootView.findViewById(R.id.sleep_after_text);//入睡耗时
        noiseText = rootView.findViewById(R.id.noise_text);//噪声
        remText = rootView.findViewById(R.id.rem_text);//快速眼动
        tvRemDuration = rootView.findViewById(R.id.tv_rem_duration);

        errorReportText = rootView.findViewById(R.id.error_report);
        errorReportText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        // A section whose feedback flag is already 1 shows the success text, and the link starts
        // disabled so it can't be sent twice.
        if (section.feedback == 1) {
            errorReportText.setText(R.string.feedback_successful);
            errorReportText.setEnabled(false);
        }
        errorReportText.setOnClickListener(this::onFeedbackClicked);

        iconImage = rootView.findViewById(R.id.icon_image);
        titleText = rootView.findViewById(R.id.title_text);
        descText = rootView.findViewById(R.id.desc_text);
        btnContainer = rootView.findViewById(R.id.btn_container);
        btnText = rootView.findViewById(R.id.btn_text);

        initVipFeatures();
    }

    private void onFeedbackClicked(View v) {
        showFeedbackDialog();
    }

    private void initVipFeatures() {
        VipSettings.isVip();
    }


    /**
     * Each step uses views bound by initViews, so that call must come first. An exception in any
     * step is printed, and the card is left partly filled rather than failing construction.
     */
    public VipSleepChartView(Context context, SectionModel section) {
        super(context, section);
        try {
            initViews();
            updateScore(section.newScore);
            updateSectionInfo(section);
            updateStatus(section, statusContainer, statusText);

            // Obtained from the activity's ViewModelProvider, so every card in the same activity
            // shares one VipRecordDetailsViewModel.
            if (activity instanceof AppCompatActivity) {
                viewModel = new ViewModelProvider((AppCompatActivity) activity).get(VipRecordDetailsViewModel.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void release() {

    }

    /**
     * Each SleepVolume becomes one bar. The bar sits at x equal to its list index, with height
     * equal to its volume, and the stage color is attached as the entry's data. An empty list
     * gives an empty data set.
     */
    private void setChartData(BarChart barChart, List<SleepVolume> values) {
        ArrayList<BarEntry> yVals = new ArrayList<>();
        for (int j = 0; j < values.size(); j++) {
            SleepVolume volume = values.get(j);
            yVals.add(new BarEntry(j,
                    volume.getVolume(),
                    SleepRecordUtils.getStageColor(appContext, volume.getStateValue())));
        }

        BarDataSet set1;

        set1 = new BarDataSet(yVals, "sleep");
        set1.setDrawValues(false);

        BarData data = new BarData();
        data.addDataSet(set1);
        // Bars sit one x unit apart. A width of 1.08 makes neighbours overlap slightly, so the
        // chart draws as a solid band with no gaps.
        data.setBarWidth(1.08f);
        barChart.setData(data);
    }

    /**
     * Shows a custom dialog for reporting a wrongly analysed record. The typed text survives in
     * feedbackText across dialog openings until a submit returns 200.
     */
    private void showFeedbackDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
        builder.backgroundColor(activity.getResources().getColor(R.color.base_dlg_bg));
        View view = activity.getLayoutInflater().inflate(R.layout.record_feedback_add__edit, null);
        EditText editText = view.findViewById(R.id.feedback_edit);
        // Refills the editor with a draft saved when an earlier submit did not succeed.
        if (!TextUtils.isEmpty(feedbackText)) editText.setText(feedbackText);

        builder.customView(view, false);
        MaterialDialog dialog = builder.build();

        view.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                FirebaseEventUtil.sendSimpleEvent(activity, "Sleep_add_dialog_cancel");
            }
        });
        view.findViewById(R.id.dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only input shows a toast and returns without dismissing, so the user
                // can keep typing.
                if (TextUtils.isEmpty(editText.getText().toString().trim())) {
                    ToastUtils.showToast(appContext, R.string.feedback_empty, Toast.LENGTH_SHORT);
                    return;
                }

                // Saved before submitting, so the draft comes back if the request fails or the
                // dialog is opened again.
                feedbackText = editText.getText().toString().trim();

                if (viewModel != null) {
                    try {
                        // The section is serialised with the same JSON builder used for backups,
                        // with -1 for both numeric arguments. The result is observed with the
                        // activity as lifecycle owner, so the callback can arrive after the dialog
                        // is gone.
                        viewModel.submitReport(BackupHelper.buildSectionJson(appContext, section, -1, -1, true), editText.getText().toString().trim()).observe((AppCompatActivity) activity, result -> {
                            // Only a result of 200 counts as success. That marks the section in
                            // memory and in the database, disables the link, and clears the draft.
                            // Any other value only shows a failure toast.
                            if (result == 200) {
                                section.feedback = 1;
                                errorReportText.setText(R.string.feedback_successful);
                                errorReportText.setEnabled(false);
                                SampleDbHelper.getInstance(appContext).updateFeedback(section.section_id);
                                ToastUtils.showToast(appContext, R.string.feedback_successful, Toast.LENGTH_SHORT);


                                feedbackText = "";

                            } else {
                                ToastUtils.showToast(appContext, R.string.feedback_failure, Toast.LENGTH_SHORT);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Dismissal does not wait for the network result. Success or failure is reported
                // later by toast.
                dialog.dismiss();

                FirebaseEventUtil.sendSimpleEvent(activity, "Sleep_add_dialog_ok");
            }
        });

        dialog.show();
    }

    /**
     * Draft feedback text. It is empty after construction and after a successful submit.
     */
    private String feedbackText = "";

    @Override
    public View createView() {
        return rootView;
    }

    /**
     * Writes the score as, for example, "7.5/10". It then maps the score onto the rating bar at
     * half scale. Quarter values are moved 0.1 toward the whole star: 6.5 gives 3.25 and shows
     * 3.35, and 7.5 gives 3.75 and shows 3.65.
     */
    private void updateScore(float score) {
        if (scoreText != null) {
            scoreText.setText(buildScoreText(appContext, score + "", "/10"));
        }

        if (ratingBar != null) {
            float rating = score / 2;

            // Reads the first two decimals as an integer. With rating 3.75, t is 375 and t1 is 75.
            int t = (int) (rating * 100);
            int t1 = t % 100;

            if (t1 == 25) {
                rating += 0.1f;
            } else if (t1 == 75) {
                rating -= 0.1f;
            }


            // The top is capped at 4.75, so a perfect score of 10, which gives 5, shows 4.75.
            // Negative values show 0.
            float trueRating = MathUtils.clamp(rating, 0f, 4.75f);

            ratingBar.setRating(trueRating);

        }
    }

    /**
     * Fills the chart, times and stage figures. Sections with appVcode 49 or higher store
     * per-minute stage counts. Older sections store stage durations, which are scaled to the
     * recorded span.
     */
    @SuppressLint("StringFormatInvalid")
    private void updateSectionInfo(SectionModel section) {

        setChartData(barChart, section.volumeBars);
        startText.setText(TimeFormatter.formatTime(section.sectionStartDate));
        endText.setText(TimeFormatter.formatTime(section.sectionEndDate));

        sleepFallText.setText(TimeFormatter.formatTime(section.sectionStartDate));
        wakeUpText.setText(TimeFormatter.formatTime(section.sectionEndDate));

        // The absolute value keeps the span positive even if the end time precedes the start time.
        long sleepDuration = Math.abs(section.sectionEndDate - section.sectionStartDate);
        sleepDurationText.setText(DisplayTextUtil.formatDuration(appContext, sleepDuration, activity.getResources().getColor(R.color.white_transparent_50)));

        sleepAfterText.setText(DisplayTextUtil.formatDuration(appContext, section.fallAsleepDuration, activity.getResources().getColor(R.color.white_transparent_50)));
        noiseText.setText(DisplayTextUtil.formatDecibelsLong(appContext, (long) section.baseDb, activity.getResources().getColor(R.color.white_transparent_50)));
        // remCount is a number of minutes, so multiplying by 60000 gives milliseconds for the
        // formatter.
        remText.setText(DisplayTextUtil.formatDuration(appContext, section.remCount * 60000L, activity.getResources().getColor(R.color.white_transparent_50)));

        // Counts-based records: each stage percentage is count / totalCount × 100. For example, 30
        // awake minutes out of 480 gives 6.25%, and 30 × 60000 gives 1,800,000 ms.
        if (section.appVcode >= 49L) {
            // With a zero total the circles and duration texts are left as inflated. updateStatus
            // flags such a section as abnormal.
            if (section.totalCount != 0) {
                //一个小圆点 = 1分钟
                float awakeProgress = (float) MathUtil.divide(section.awakeCount, section.totalCount) * 100;
                awakeCircle.setProgress(awakeProgress);
                tvAwakeDuration.setText(DisplayTextUtil.formatDuration(appContext, section.awakeCount * 60000L, activity.getResources().getColor(R.color.white_transparent_50)));

                float lightProgress = (float) MathUtil.divide(section.lightCount, section.totalCount) * 100;
                lightCircle.setProgress(lightProgress);
                tvLightDuration.setText(DisplayTextUtil.formatDuration(appContext, section.lightCount * 60000L, activity.getResources().getColor(R.color.white_transparent_50)));

                float deepProgress = (float) MathUtil.divide(section.deepCount, section.totalCount) * 100;
                deepCircle.setProgress(deepProgress);
                tvDeepDuration.setText(DisplayTextUtil.formatDuration(appContext, section.deepCount * 60000L, activity.getResources().getColor(R.color.white_transparent_50)));

                float remProgress = (float) MathUtil.divide(section.remCount, section.totalCount) * 100;
                remCircle.setProgress(remProgress);
                tvRemDuration.setText(DisplayTextUtil.formatDuration(appContext, section.remCount * 60000L, activity.getResources().getColor(R.color.white_transparent_50)));
            }
        } else {
            //总数/总时间 得到睡眠浅深醒占比
            long totalDuration = section.deepDuration + section.lightDuration + section.awakeDuration + section.remDuration + section.emptyDuration;
            // Older records: each stored stage duration is scaled by its share of the stage total,
            // and the empty duration counts in that total. For example, deep 2 out of a total of
            // 10 over an 8 h span of 28,800,000 ms gives 5,760,000 ms. The REM circle and REM
            // duration are not set in this branch.
            if (totalDuration == 0) {
                // 避免除零
                totalDuration = 1;

            }

            //根据总占比算出的时间
            long deepDuration = (section.deepDuration * sleepDuration) / totalDuration;
            long lightDuration = (section.lightDuration * sleepDuration) / totalDuration;
            long awakeDuration = (section.awakeDuration * sleepDuration) / totalDuration;


            // Each circle shows the scaled stage time as a percentage of the whole recorded span.
            awakeCircle.setProgress((float) MathUtil.divide(awakeDuration, (double) sleepDuration) * 100);
            lightCircle.setProgress((float) MathUtil.divide(lightDuration, (double) sleepDuration) * 100);
            deepCircle.setProgress((float) MathUtil.divide((double) deepDuration, (double) sleepDuration) * 100);
            tvDeepDuration.setText(activity.getResources().getString(R.string.detail_dur_deep, MathUtil.divide((double) deepDuration, 3.6E06, 2) + ""));


            tvAwakeDuration.setText(DisplayTextUtil.formatDuration(appContext, awakeDuration, activity.getResources().getColor(R.color.white_transparent_50)));
            tvLightDuration.setText(DisplayTextUtil.formatDuration(appContext, lightDuration, activity.getResources().getColor(R.color.white_transparent_50)));
            tvDeepDuration.setText(DisplayTextUtil.formatDuration(appContext, deepDuration, activity.getResources().getColor(R.color.white_transparent_50)));

        }
    }

    /**
     * Decides whether to show the abnormal or short-nap notice. The checks run in order, and the
     * first match wins.
     */
    public void updateStatus(SectionModel section, ViewGroup statusContainer, TextView statusText) {
        if (section.totalCount == 0) {
            statusContainer.setVisibility(View.VISIBLE);
            statusText.setText(R.string.record_fragment_status_abnormal);
            return;
        }
        // The zero-total check above must come first, because the three percentages below divide
        // by totalCount.
        long durationTime = section.sectionEndDate - section.sectionStartDate;
        long shallowPercent = (section.lightCount * 100) / section.totalCount;
        long deepPercent = (section.deepCount * 100) / section.totalCount;
        long awakePercent = (section.awakeCount * 100) / section.totalCount;//清醒占比
        // A section shorter than one hour (3,600,000 ms) is labelled a short nap before any stage
        // checks. For example, 50 minutes shows the nap notice even with normal stages.
        if (durationTime < 60 * 60 * 1000) {//睡眠时间
            //睡眠时间
            statusContainer.setVisibility(View.VISIBLE);
            statusText.setText(R.string.record_fragment_status_short_nap);
        } else if (shallowPercent >= 100
                || deepPercent >= 100
                || awakePercent >= 100) {
            //有记录，但是睡眠状态不正常时候
            statusContainer.setVisibility(View.VISIBLE);
            statusText.setText(R.string.record_fragment_status_abnormal);
        } else if (section.percent < 30) {
            //百分比不正常
            statusContainer.setVisibility(View.VISIBLE);
            statusText.setText(R.string.record_fragment_status_abnormal);
        } else {
            statusContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Builds s1 + s2, for example "7.5/10". It applies a size of 32 and a white color span to the
     * s1 part, leaving the s2 suffix unstyled by these calls.
     */
    public SpannableStringBuilder buildScoreText(Context context, String s1, String s2) {
        String all = s1 + s2;
        int defaultColor = context.getResources().getColor(R.color.white);
        return SpanUtil.buildColorSpan(SpanUtil.applySize(all, 32, true, "" + s1), defaultColor, "" + s1);
    }

    /**
     * Keeps the score and mood rows mutually exclusive.
     */
    protected void setScoreVisible(boolean visible) {
        scoreContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        // The mood row's visibility is GONE minus the score row's visibility. VISIBLE (0) gives
        // GONE (8), and GONE (8) gives VISIBLE (0).
        moodContainer.setVisibility(View.GONE - scoreContainer.getVisibility());
    }
}
