/*
 * First page of a guide flow and the base of the other pages: createView fills the shared guide
 * layout from overridable hooks for animation file, texts and button or skip visibility, and
 * subclasses change those hooks and onUserVisible. When shown it plays the main animation, reveals
 * and plays a second one once the first ends, and starts background audio; when hidden it stops
 * both and the sound. Both clickable views lead to navigateNext when the host is a GuideActivity.
 */
package com.evdavan.aio.fragment;

import android.Manifest;
import android.animation.Animator;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.evdavan.aio.R;
import com.evdavan.aio.activity.GuideActivity;
import com.evdavan.control.play.SoundPlayer;

import androidx.annotation.NonNull;

import util.analytics.FirebaseEventUtil;
import util.ui.PreferenceUtil;

public class GuideFirstFragment extends CommonFragment {
    public LottieAnimationView lottieView;
    public View lottieContainer;
    public TextView skipText;
    private View btnContainer;

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Matched by identity against the two views this listener is set on; clicks from any
            // other view do nothing.
            if (v == btnContainer) {
                // Of the guide pages shown, only GuideThirdFragment makes the button visible, so
                // this event is sent from that page.
                FirebaseEventUtil.sendSimpleEvent(getContext(), getStartEventName());
                checkRecordPermission();
            } else if (v == skipText) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "Guide1_New_Show_Skip");
                // Navigation is skipped when the fragment sits in any other activity.
                if (getActivity() instanceof GuideActivity) {
                    ((GuideActivity)getActivity()).navigateNext();
                }
            }

        }
    };

    private void checkRecordPermission() {
        try {
            // navigateNext runs whatever checkPermission returns. Any Throwable, such as
            // requireContext failing while detached, is swallowed.
            requireContext().getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, requireContext().getPackageName());
            if (getActivity() instanceof GuideActivity) {
                ((GuideActivity)getActivity()).navigateNext();
            }
        } catch (Throwable ignored) {

        }
    }


    protected boolean isButtonVisible() {
        return false;
    }

    protected boolean isSkipVisible() {
        return true;
    }

    /**
     * Event name logged when the start button is clicked.
     */
    @NonNull protected String getStartEventName() {
        return "Guide3_New_btnStart";
    }

    @Override
    protected void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        lottieContainer = findViewById(R.id.lottie_container);
        lottieView = findViewById(R.id.lottie);
        playLottieView = findViewById(R.id.play_lottie);
        lottieView.setAnimation(getAnimationFile());
        btnContainer = findViewById(R.id.btn_container);
        // INVISIBLE rather than GONE keeps the button's space in the layout, so pages with and
        // without it share one arrangement.
        btnContainer.setVisibility(isButtonVisible() ? View.VISIBLE : View.INVISIBLE);
        btnContainer.setOnClickListener(clickListener);
        ((TextView)findViewById(R.id.btn_text)).setText(getBtnTextRes());
        ((TextView)findViewById(R.id.tip_title)).setText(getTipTitleRes());
        ((TextView)findViewById(R.id.tip_text)).setText(getTipDescRes());
        skipText = findViewById(R.id.skip_text);
        skipText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        skipText.setOnClickListener(clickListener);

        // The flag is shared by all guide pages: the first page to build its view while it reads
        // true hides skip and writes false, so every later createView, on this or another page,
        // uses isSkipVisible instead.
        if (PreferenceUtil.getBooleanPref("is_first_open", Boolean.TRUE)){
            skipText.setVisibility(View.GONE);
            PreferenceUtil.putBooleanPref("is_first_open", Boolean.FALSE);
        }else {
            skipText.setVisibility(isSkipVisible() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Assumes createView has run, since both animation views are used without null checks.
        lottieView.removeAllAnimatorListeners();
        lottieView.removeAllUpdateListeners();
        lottieView.clearAnimation();
        playLottieView.clearAnimation();
    }

    @Override
    protected int getContentViewLayoutRes() {
        return R.layout.guide_first_fragment;
    }

    protected String getAnimationFile() {
        return "guide01.json";
    }

    protected int getImageRes() {
        return R.drawable.guide_first_img;
    }

    protected int getBtnTextRes() {
        return R.string.guide_btn_start;
    }

    protected int getTipTitleRes() {
        return R.string.guide_first_tip_title_new;
    }

    protected int getTipDescRes() {
        return R.string.guide_first_tip_desc_new;
    }

    public LottieAnimationView playLottieView;

    @Override
    public void onUserVisible(boolean visible) {
        if (visible) {
            playLottieView.setVisibility(View.GONE);
            lottieView.playAnimation();
            // Each visible call adds another listener; the hidden branch removes them all, so the
            // second animation is chained only for the current showing.
            lottieView.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    playLottieView.setVisibility(View.VISIBLE);
                    playLottieView.playAnimation();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            // Plays in the background while the animations run, and is stopped by the hidden
            // branch below.
            SoundPlayer.getInstance().playAssetInBackground(getContext(), "Melody_soothe_mood.mp3");

            FirebaseEventUtil.sendSimpleEvent(getContext(), "Guide1_New_Show");
        } else {
            // Leaves both animations idle and the second one hidden, so the next visible call
            // starts from the same state.
            lottieView.removeAllAnimatorListeners();
            lottieView.clearAnimation();
            playLottieView.setVisibility(View.GONE);
            playLottieView.clearAnimation();
            SoundPlayer.getInstance().stopPlayback();
        }
    }

}
