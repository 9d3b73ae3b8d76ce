/*
 * Last guide page: same layout as the first, with the start button shown, skip hidden and the
 * animation container's padding removed. Its onUserVisible only plays the animation and logs a
 * show event, with no sound and no action when hidden.
 */
package com.evdavan.aio.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.evdavan.aio.R;

import util.analytics.FirebaseEventUtil;

public class GuideThirdFragment extends GuideFirstFragment {

    @Override
    protected void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // super must run first because it assigns lottieContainer.
        super.createView(inflater, container, savedInstanceState);
        lottieContainer.setPadding(0, 0, 0, 0);
    }

    @Override
    protected String getAnimationFile() {
        return "guide03.json";
    }

    @Override
    protected int getImageRes() {
        return R.drawable.guide_third_img;
    }

    @Override
    protected int getContentViewLayoutRes() {
        return R.layout.guide_first_fragment;
    }

    @Override
    protected int getTipTitleRes() {
        return R.string.guide_third_tip_title_new;
    }

    @Override
    protected int getTipDescRes() {
        return R.string.guide_third_tip_desc_new;
    }

    @Override
    protected boolean isSkipVisible() {
        return false;
    }
    @Override
    protected boolean isButtonVisible() {
        return true;
    }

    @Override
    public void onUserVisible(boolean visible) {

        // With no hidden branch or super call, a played animation is left as is when the page is
        // hidden.
        if (visible) {
            lottieView.playAnimation();
            FirebaseEventUtil.sendSimpleEvent(getContext(), "Guide3_New_Show");
        }
    }

}
