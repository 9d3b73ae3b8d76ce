/*
 * Second guide page: reuses the first page's layout without button or skip text, and replaces
 * onUserVisible entirely, so the base's second animation and melody never run here. When shown it
 * plays the animation until past halfway, pauses it, plays a noise clip, and resumes with another
 * clip once SoundPlayer reports completion.
 */
package com.evdavan.aio.fragment;

import android.animation.ValueAnimator;

import com.evdavan.aio.R;
import com.evdavan.control.play.SoundPlayer;

import util.analytics.FirebaseEventUtil;

public class GuideSecondFragment extends GuideFirstFragment {

    @Override
    protected String getAnimationFile() {
        return "guide02.json";
    }

    @Override
    protected int getImageRes() {
        return R.drawable.guide_second_img;
    }

    @Override
    protected int getContentViewLayoutRes() {
        return R.layout.guide_first_fragment;
    }

    @Override
    protected int getTipTitleRes() {
        return R.string.guide_second_tip_title_new;
    }

    @Override
    protected int getTipDescRes() {
        return R.string.guide_second_tip_desc_new;
    }

    @Override
    protected boolean isButtonVisible() {
        return false;
    }

    @Override
    protected boolean isSkipVisible() {
        return false;
    }

    private final SoundPlayer.PlaybackListener progressListener = new SoundPlayer.PlaybackListener() {
        @Override
        public void onProgress(int progress, int duration) {

        }

        @Override
        public void onCompleted() {
            // Removing itself first means the completion of Dream.mp3, started below, does not
            // re-enter this path.
            SoundPlayer.getInstance().progressListeners.remove(progressListener);
            // Without clearing the update listener, the resumed animation, already past 0.5, would
            // pause again and restart Noise.mp3.
            lottieView.removeAllUpdateListeners();
            lottieView.resumeAnimation();
            SoundPlayer.getInstance().playAssetInBackground(getContext(), "Dream.mp3");
        }

        @Override
        public void stop() {
        }
    };

    @Override
    public void onUserVisible(boolean visible) {
        if (visible) {
            lottieView.playAnimation();
            lottieView.addAnimatorUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Any update past 0.5, such as 0.51, pauses the animation and starts
                    // Noise.mp3.
                    if (animation.getAnimatedFraction() > 0.5f) {
                        lottieView.pauseAnimation();
                        SoundPlayer.getInstance().playAssetInBackground(getContext(), "Noise.mp3");
                    }
                }
            });
            // Registered only while visible so onCompleted can resume the page; the hidden branch
            // unregisters it.
            SoundPlayer.getInstance().progressListeners.add(progressListener);

            FirebaseEventUtil.sendSimpleEvent(getContext(), "Guide2_New_Show");
        } else {
            SoundPlayer.getInstance().stopPlayback();
            SoundPlayer.getInstance().progressListeners.remove(progressListener);
            lottieView.removeAllUpdateListeners();
            lottieView.clearAnimation();
        }
    }
}
