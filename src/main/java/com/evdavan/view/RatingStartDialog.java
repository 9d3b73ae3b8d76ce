/*
 * Shows a bottom-anchored rating sheet with five tappable star images. Tapping a star fills every
 * star up to it, stores the rating and enables the rate button. It also swaps the face image and
 * text with a short bounce, and slides a feedback panel in for ratings 1 to 3 or out for 4 and 5.
 * The fifth star pulses from construction, and again on each start, until a star is chosen. The
 * close, rate and feedback buttons all dismiss the dialog. Rate opens the store page only for 4 or
 * 5 stars, and feedback opens an email with device details.
 */
package com.evdavan.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.evdavan.aio.R;

import util.FeedbackHelper;
import util.IntervalChecker;
import util.PreferenceKeys;
import util.analytics.FirebaseEventUtil;
import util.navigation.ContextUtil;
import util.rxview.DensityUtil;
import util.ui.PreferenceUtil;

public class RatingStartDialog extends Dialog {

    private TextView feedbackText;
    private TextView rateButton;
    private TextView rateBackground;

    private TextView ratingText;
    private ImageView ratingImage;
    private ImageView fifthStar;

    private View contentView;

    /**
     * Index 0 to 4 matches the start1 to start5 views.
     */
    private ImageView[] stars = new ImageView[5];
    /**
     * Number of filled stars; it stays 0 until the first tap.
     */
    private int rating = 0;

    /**
     * Shared by showPanel and hidePanel; each one cancels it before starting its own, so only one
     * panel animation runs at a time.
     */
    ValueAnimator fadeAnimator;
    AnimatorSet ratingImageAnimator;
    AnimatorSet starPulseAnimator;

    /**
     * Set only when a show or hide animation ends, not when it starts.
     */
    private boolean panelVisible;
    /**
     * Once true, the fifth-star pulse stops at its next repeat, and onStart does not restart it.
     */
    private boolean starSelected;

    public RatingStartDialog(@NonNull Context context) {
        super(context, R.style.join_dialog);
        initView(context);
    }

    /**
     * Android calls onAnimationEnd on cancel, so cancelling a half-finished show marks
     * panelVisible true, and the hide below still runs.
     */
    private void hidePanel() {
        if(null != fadeAnimator) {
            fadeAnimator.cancel();
            fadeAnimator = null;
        }

        if(!panelVisible) {
            return;
        }

        // Runs 1→0 over 300 ms: the feedback view's weight and left margin shrink to zero, and
        // rateBackground becomes opaque.
        fadeAnimator = ObjectAnimator.ofFloat(1.0F, 0.0F);
        fadeAnimator.addUpdateListener(this::onHideAnimationUpdate);
        fadeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                panelVisible = false;
            }
        });

        fadeAnimator.setDuration(300);
        fadeAnimator.start();
    }

    private void onHideAnimationUpdate(ValueAnimator animation) {
        // Needs feedbackText to sit in a LinearLayoutCompat. A value of 0.5 gives weight 0.5, half
        // of the 15 dp left margin, and rateBackground alpha 0.5.
        LinearLayoutCompat.LayoutParams lp = (LinearLayoutCompat.LayoutParams) feedbackText.getLayoutParams();
        lp.weight = (float) animation.getAnimatedValue();
        lp.leftMargin = (int) (DensityUtil.dpToPx(getContext(), 15) * (float) animation.getAnimatedValue());
        feedbackText.setLayoutParams(lp);
        rateBackground.setAlpha(1.0F - (float) animation.getAnimatedValue());
    }

    /**
     * index is 0-based; tapping the star that already matches the rating does nothing, so the
     * image does not bounce again.
     */
    private void onStarClicked(int index, View view) {
        if(rating == index + 1) {
            return;
        }

        // Every star is reset first, and then stars 0 to index are filled; for example, index 2
        // fills three stars and sets rating 3.
        for(int i = 0; i < stars.length; i++) {
            stars[i].setImageResource(R.drawable.ic_star_no);
            if(i <= index) {
                stars[i].setImageResource(R.drawable.ic_star_yes);
            }
        }

        starSelected = true;
        rateButton.setEnabled(true);
        rateBackground.setEnabled(true);
        rating = index + 1;
        // Ratings 1 to 3 show the diff image and bring the feedback panel in; 4 and 5 send it out.
        switch (rating) {
            case 1:
            case 2:
            case 3: {
                ratingImage.setImageResource(R.drawable.rating_diff);
                playRatingBounce();
                ratingText.setText(R.string.rating_diff);
                showPanel();
                break;
            }
            case 4: {
                ratingImage.setImageResource(R.drawable.rating_good);
                playRatingBounce();
                ratingText.setText(R.string.rating_good);
                hidePanel();
                break;
            }
            case 5: {
                ratingImage.setImageResource(R.drawable.rating_excellent);
                playRatingBounce();
                ratingText.setText(R.string.rating_good);
                hidePanel();
                break;
            }
        }
    }

    /**
     * Field initializers run before the constructor body calls initView, so this listener already
     * exists when it is attached.
     */
    private final View.OnClickListener clickListener = this::onButtonClicked;

    private void onButtonClicked(View view) {
        if(view.getId() == R.id.close) {
            dismiss();
        } else if(view.getId() == R.id.rate) {
            dismiss();
            // A rating of 3 or less only dismisses: it skips the store, the event and the time
            // record below.
            if (rating <= 3) {
                return;
            }
            // Records that a rating of 4 or 5 reached the store step.
            PreferenceUtil.putBooleanPref(PreferenceKeys.ratingPositiveClicked, Boolean.TRUE);
            ContextUtil.openUrlResource(getContext(), R.string.play_google_url);
            FirebaseEventUtil.sendSimpleEvent(getContext(), "feedback_btnRate");
        } else if(view.getId() == R.id.feedback) {
            dismiss();
            ContextUtil.sendEmail(getContext(), getContext().getResources().getString(R.string.more_feedback_email_address),
                    getContext().getResources().getString(R.string.more_feedback_email_title),  FeedbackHelper.buildDeviceInfo(getContext()));
            FirebaseEventUtil.sendSimpleEvent(getContext(), "feedback_btnFeedback");
        }
        // Saves the current time under notNowSomeDaysKey after close, after feedback, and after
        // rate with 4 or 5 stars.
        IntervalChecker.putLong(getContext(), PreferenceKeys.notNowSomeDaysKey, System.currentTimeMillis());
    }

    /**
     * Same mapping as the hide update but driven 0→1: the panel grows to weight 1 with a 15 dp
     * margin while rateBackground fades to transparent.
     */
    private void onShowAnimationUpdate(ValueAnimator animation) {
        LinearLayoutCompat.LayoutParams lp = (LinearLayoutCompat.LayoutParams) feedbackText.getLayoutParams();
        lp.weight = (float) animation.getAnimatedValue();
        lp.leftMargin = (int) (DensityUtil.dpToPx(getContext(), 15) * (float) animation.getAnimatedValue());
        feedbackText.setLayoutParams(lp);
        rateBackground.setAlpha(1.0F - (float) animation.getAnimatedValue());
    }

    /**
     * Pulses the fifth star 1→1.2→1 once per second with no end. The repeat listener stops it
     * after a star is chosen, and because it acts at a cycle boundary, the star is back at normal
     * size.
     */
    private void startStarPulse() {
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(fifthStar, "scaleY", 1f,1.2f,1f);
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(fifthStar, "scaleX", 1f,1.2f,1f);
        animatorY.setRepeatCount(ValueAnimator.INFINITE);
        animatorX.setRepeatCount(ValueAnimator.INFINITE);
        starPulseAnimator = new AnimatorSet();
        starPulseAnimator.playTogether(animatorY, animatorX);
        starPulseAnimator.setDuration(1000);
        starPulseAnimator.start();
        animatorX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationRepeat(Animator animation) {
                super.onAnimationRepeat(animation);
                if(starSelected) {
                    fifthStar.clearAnimation();
                    // Clearing the field lets onStart see that the pulse is gone.
                    starPulseAnimator.cancel();
                    starPulseAnimator = null;
                }
            }
        });
    }

    private void playRatingBounce() {
        // Cancels a bounce still running from an earlier tap, so two sets never scale the image at
        // once.
        if(null != ratingImageAnimator) {
            ratingImageAnimator.cancel();
            ratingImageAnimator = null;
        }
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(ratingImage, "scaleY", 1f,1.2f,1f);
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(ratingImage, "scaleX", 1f,1.2f,1f);
        ratingImageAnimator = new AnimatorSet();
        ratingImageAnimator.play(animatorY).with(animatorX);
        ratingImageAnimator.setDuration(300);
        ratingImageAnimator.start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // initView already started a pulse, so the first onStart skips this. After onStop has
        // cleared it, a later start restarts the pulse only if no star has been chosen.
        if(null == starPulseAnimator && !starSelected) {
            startStarPulse();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the endless pulse while the dialog is not showing.
        if(null != starPulseAnimator) {
            starPulseAnimator.cancel();
            starPulseAnimator = null;
        }
    }

    private void showPanel() {
        if(null != fadeAnimator) {
            fadeAnimator.cancel();
            fadeAnimator = null;
        }

        // Cancelling a half-finished hide fires its end listener, which sets panelVisible false,
        // so the show below still starts from 0.
        if(panelVisible) {
            return;
        }

        fadeAnimator = ObjectAnimator.ofFloat(0.0F, 1.0F);
        fadeAnimator.addUpdateListener(this::onShowAnimationUpdate);
        fadeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                panelVisible = true;
            }
        });

        fadeAnimator.setDuration(300);
        fadeAnimator.start();
    }

    /**
     * Called from the constructor; it inflates rating_dialog, looks up every view the other
     * methods use and attaches the listeners.
     */
    public void initView(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = layoutInflater.inflate(R.layout.rating_dialog, null, false);
        setContentView(contentView);
        contentView.findViewById(R.id.close).setOnClickListener(clickListener);
        feedbackText = (TextView) contentView.findViewById(R.id.feedback);
        // This id is resolved through the app R class, so the layout must contain a
        // view with that id.
        ratingText = (TextView) contentView.findViewById(R.id.content);
        ratingImage = (ImageView) contentView.findViewById(R.id.content_image);
        feedbackText.setOnClickListener(clickListener);
        rateButton = (TextView) contentView.findViewById(R.id.rate);
        rateBackground = (TextView) contentView.findViewById(R.id.rate_bg);
        rateButton.setOnClickListener(clickListener);

        // Looked up in order, so each array position is the rating that star gives minus one.
        stars[0] = (ImageView) contentView.findViewById(R.id.start1);
        stars[1] = (ImageView) contentView.findViewById(R.id.start2);
        stars[2] = (ImageView) contentView.findViewById(R.id.start3);
        stars[3] = (ImageView) contentView.findViewById(R.id.start4);
        stars[4] = (ImageView) contentView.findViewById(R.id.start5);
        fifthStar = stars[4];

        for(int i = 0; i < stars.length; i++) {
            // A per-iteration copy gives each lambda its own index, because the changing loop
            // variable cannot be captured.
            int index = i;
            stars[i].setOnClickListener(view -> onStarClicked(index, view));
        }

        // Anchors the dialog to the bottom edge at full width and content height.
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.dialog_Anim_fade);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        // Starting the pulse here makes it run from the first show; onStart skips while this
        // animator exists.
        startStarPulse();

        // Touches outside do not dismiss, so the buttons decide how the dialog closes.
        setCanceledOnTouchOutside(false);
    }
}
