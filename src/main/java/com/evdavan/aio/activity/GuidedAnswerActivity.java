package com.evdavan.aio.activity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.evdavan.aio.R;
import com.evdavan.aio.fragment.guide.GuidedAnswerFragment;
import com.evdavan.aio.fragment.guide.GuidedAnswerFragment1;
import com.evdavan.aio.fragment.guide.GuidedAnswerFragment10;
import com.evdavan.aio.fragment.guide.GuidedAnswerFragment2;
import com.evdavan.aio.fragment.guide.GuidedAnswerFragment3;
import com.evdavan.aio.fragment.guide.GuidedAnswerFragment4;
import com.evdavan.aio.fragment.guide.GuidedAnswerFragment5;
import com.evdavan.aio.fragment.guide.GuidedAnswerFragment6;
import com.evdavan.aio.fragment.guide.GuidedAnswerFragment7;
import com.evdavan.aio.fragment.guide.GuidedAnswerFragment8;
import com.evdavan.aio.fragment.guide.GuidedAnswerFragment9;
import com.evdavan.aio.vip.VipNavigator;

import util.android.support.CommonActivity;

/**
 * The sleep questionnaire: an intro page, nine question pages and the result page with the plan,
 * one after another in a pager the pages move on themselves (no swiping).
 */
public class GuidedAnswerActivity extends CommonActivity {

    private static final String TAG = "GuidedAnswerActivity";

    /** Question 2 follows up on the first answers of question 1; its last item skips it. */
    private static final int FOLLOW_UP_PAGE = 2;

    private ViewPager2 viewPager;

    @Override
    protected int getContentViewLayoutRes() {
        return R.layout.guided_answer_activity;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewPager = findViewById(R.id.view_pager);
        viewPager.setUserInputEnabled(false);
        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                switch (position) {
                    case 0: return new GuidedAnswerFragment();
                    case 1: return new GuidedAnswerFragment1();
                    case 2: return new GuidedAnswerFragment2();
                    case 3: return new GuidedAnswerFragment3();
                    case 4: return new GuidedAnswerFragment4();
                    case 5: return new GuidedAnswerFragment5();
                    case 6: return new GuidedAnswerFragment6();
                    case 7: return new GuidedAnswerFragment7();
                    case 8: return new GuidedAnswerFragment8();
                    case 9: return new GuidedAnswerFragment9();
                    default: return new GuidedAnswerFragment10();
                }
            }

            @Override
            public int getItemCount() {
                return 11;
            }
        });
    }

    /** Moves on to the next page. */
    public void nextPage() {
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }

    /** From question 1 answered with its last item: past the follow-up question. */
    public void goNextWithItem6() {
        viewPager.setCurrentItem(FOLLOW_UP_PAGE + 1);
    }

    /** The result page's plan button: the paywall. */
    public void showPlan() {
        VipNavigator.startVipPage(this, TAG, -1, "guided_answer", 1002);
        finish();
    }
}
