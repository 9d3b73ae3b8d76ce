/*
 * Fills the sleep-goal panel for one SectionModel: a circular progress ring with its percent, the
 * gap between the duration goal and the sleep duration, the section's time span, the sum of
 * deepCount, lightCount and remCount as a duration, and two percentage comparisons against earlier
 * values read from SampleDbHelper. createView inflates the layout and caches its views, and it
 * must run before refresh. refresh calls bindData and then, for a section whose id is -1, writes
 * fixed percentages. An up icon with one colour marks a rise, a down icon with another marks a
 * fall, and PLACEHOLDER in grey with no icon marks that there is nothing to compare.
 */
package com.evdavan.aio.record;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;

import app.audio.db.SampleDbHelper;

import com.evdavan.aio.R;
import com.evdavan.aio.bean.SectionModel;
import com.evdavan.view.GoalCircularProgressView;

import java.text.DecimalFormat;

import util.DisplayTextUtil;
import util.LogUtil;
import androidx.core.math.MathUtils;

class DurGoalDetailView extends DetailView {
    private static final String TAG = "DurGoalDetailView";
    /**
     * Used in place of a percentage when there is nothing to compare, and always paired with grey
     * text and a hidden icon.
     */
    public static final String PLACEHOLDER = "   \u2014 \u2014 ";
    private GoalCircularProgressView goalView;
    private TextView progressText;
    private TextView goalText;
    private TextView firstText;
    private TextView secondText;
    private ImageView firstCompareImage;
    private TextView firstCompareText;
    private ImageView secondCompareImage;
    private TextView secondCompareText;
    private TextView goalTitleText;

    DurGoalDetailView(Context appContext, SectionModel sectionModel) {
        super(appContext, sectionModel);
    }

    @Override
    public View createView() {
        rootView = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.vip_record_detail_activity_dur_goal, null);
        goalView = rootView.findViewById(R.id.goal_progress);
        goalView.setStartAngle(270);
        progressText = rootView.findViewById(R.id.goal_progress_text);
        goalTitleText = rootView.findViewById(R.id.goal_text_title);
        goalText = rootView.findViewById(R.id.goal_text);
        firstText = rootView.findViewById(R.id.first_text);
        secondText = rootView.findViewById(R.id.second_text);
        // Math.abs keeps the span positive even if the start and end dates are stored in reverse
        // order.
        long totalSleep = Math.abs(section.sectionEndDate - section.sectionStartDate);
        firstText.setText(DisplayTextUtil.formatDuration(appContext, totalSleep, resolveColor(R.color.white_transparent_35)));

        firstCompareImage = rootView.findViewById(R.id.first_compare_image);
        firstCompareText = rootView.findViewById(R.id.first_compare_text);
        secondCompareImage = rootView.findViewById(R.id.second_compare_image);
        secondCompareText = rootView.findViewById(R.id.second_compare_text);

        return rootView;
    }

    @Override
    public void clear() {
        // The cached view fields still point at the removed children, so later refreshes write to
        // detached views.
        rootView.removeAllViews();
    }

    @Override
    public void refresh() {
        super.refresh();
        bindData();
        // This runs after bindData, so for section_id -1 the fixed percentages overwrite whatever
        // bindData wrote.
        if (section.section_id == -1) setPlaceholderTexts();
    }

    protected int resolveColor(@ColorRes int resId) {
        return appContext.getResources().getColor(resId);
    }

    @SuppressLint("SetTextI18n")
    private void setPlaceholderTexts() {
        // These fields stay null if createView was never called, hence the checks.
        if (firstCompareText != null) {
            firstCompareText.setText("20.00%");
        }
        if (secondCompareText != null) {
            secondCompareText.setText("25.00%");
        }
    }

    @Override
    public void onStop() {

    }

    private void bindData() {
        // Everything is caught and logged. A failure partway through leaves the earlier views
        // updated and the later ones unchanged.
        try {
            SectionModel model = this.section;
            long progress = model.getGoalPercent();
            // Only the text is clamped; the ring gets the raw value. For example, a progress of
            // 130 shows "100" while the ring receives 130.
            progressText.setText(String.valueOf(MathUtils.clamp(progress, 0, 100)));
            goalView.setSweepPercent(progress);
            long newDiff;
            long goal = model.durationGoal;
            // The difference is unsigned, so 6h30 of sleep against an 8h goal and 9h30 against the
            // same goal both show 1h30. The title chosen below tells the two apart.
            newDiff = Math.abs(goal - model.getSleepDuration());
            SpannableStringBuilder diffSpanner = DisplayTextUtil.formatDuration(appContext, newDiff, resolveColor(R.color.white_transparent_35));
            goalText.setText(diffSpanner);

            // A value below 100 picks the debt title, and every value of 100 or more picks the
            // surplus title.
            if (progress < 100) {
                goalTitleText.setText(R.string.record_detail_activity_goal_debt);
            } else if (progress < 130) {
                goalTitleText.setText(R.string.record_detail_activity_goal_surplus);
            } else {
                goalTitleText.setText(R.string.record_detail_activity_goal_surplus);
            }

            long totalSleep = model.getSleepDuration();
            // This looks up the duration of the section recorded before this one's start date.
            long lastDuration = SampleDbHelper.getInstance(appContext)
                    .queryLastSectionDuration(model.sectionStartDate);
            long newDur = totalSleep - lastDuration;

            firstCompareImage.setVisibility(View.VISIBLE);
            // The icon and colour are chosen first. A zero or negative change counts as a fall
            // here, and the else branch below hides the icon.
            firstCompareImage.setImageResource(newDur > 0 ? R.drawable.vip_record_detail_compare_up :
                    R.drawable.vip_record_detail_compare_down);
            firstCompareText.setTextColor(Color.parseColor(newDur > 0 ? "#2EE5BC" : "#FAD165"));
            // Example: 7h tonight against 6h before gives a change of 1h, 1/6 × 100 = 16.67 and
            // the text "16.67%". No earlier section, or an equal duration, shows the placeholder.
            if (lastDuration > 0 && newDur != 0) {
                float deltaPercent = Math.abs(newDur) * 100f / lastDuration;
                String percentText;
                // Values above 100 drop the decimals. For example, 7h against 3h gives 133.33,
                // which shows as "133%".
                if (deltaPercent > 100) {
                    percentText = new DecimalFormat("#####0").format(deltaPercent);
                } else {
                    percentText = new DecimalFormat("#####0.00").format(deltaPercent);
                }
                this.firstCompareText.setText(percentText + "%");
                LogUtil.error(TAG, "setModel, deltaPercent = " + deltaPercent);
            } else {
                this.firstCompareText.setText(PLACEHOLDER);
                this.firstCompareText.setTextColor(resolveColor(R.color.grey_text));
                firstCompareImage.setVisibility(View.GONE);
            }

            // Each count is taken as one minute. For example, 300 + 120 + 60 counts gives 480
            // minutes, which is 28,800,000 ms or 8h.
            final long validSleepTime = (model.deepCount + model.lightCount + model.remCount) * 60000L;
            if (validSleepTime <= 0) {
                this.secondText.setText("- -");
                secondCompareText.setText(PLACEHOLDER);
                secondCompareImage.setVisibility(View.GONE);
            } else {
                final Context appContext = this.appContext;
                final int color = resolveColor(R.color.white_transparent_35);
                SpannableStringBuilder formatStr = DisplayTextUtil.formatDuration(appContext, validSleepTime,
                        color);
                this.secondText.setText(formatStr);
                // lastDuration and newDur are reused here for the fall-asleep comparison.
                lastDuration = SampleDbHelper.getInstance(appContext).queryLastFallAsleepDuration(
                        appContext, model.sectionStartDate);
                newDur = validSleepTime - lastDuration;
                if (lastDuration > 0) {
                    float deltaPercent = Math.abs(newDur) * 100f / lastDuration;
                    String percentText;
                    if (deltaPercent > 100) {
                        percentText = new DecimalFormat("#####0").format(deltaPercent);
                    } else {
                        percentText = new DecimalFormat("#####0.00").format(deltaPercent);
                    }
                    this.secondCompareText.setText(percentText + "%");
                    // Unlike the first comparison, a change of exactly zero would count as a rise
                    // here, but the check below replaces that case with the placeholder.
                    this.secondCompareText.setTextColor(Color.parseColor(newDur < 0 ? "#FAD165" : "#2EE5BC"));
                    secondCompareImage.setVisibility(View.VISIBLE);
                    secondCompareImage.setImageResource(newDur >= 0 ?
                            R.drawable.vip_record_detail_compare_up : R.drawable.vip_record_detail_compare_down);
                    // The zero check runs after the colour and icon are set and overrides them.
                    if (deltaPercent == 0) {
                        this.secondCompareText.setText(PLACEHOLDER);
                        this.secondCompareText.setTextColor(resolveColor(R.color.grey_text));
                        secondCompareImage.setVisibility(View.GONE);
                    }
                } else {
                    this.secondCompareText.setText(PLACEHOLDER);
                    this.secondCompareText.setTextColor(resolveColor(R.color.grey_text));
                    secondCompareImage.setVisibility(View.GONE);
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
            LogUtil.error(TAG, "onCreate, Throwable = " + th);
        }
    }
}
