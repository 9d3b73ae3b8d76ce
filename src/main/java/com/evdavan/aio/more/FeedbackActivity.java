/*
 * Shows a feedback screen asking the user whether they are satisfied. The yes button opens the URL
 * in play_google_url, and the no button opens an email draft addressed from resources with device
 * details in its body. Opening the screen and each button press send a named analytics event.
 * onCreate also appends a heart icon to the question text.
 */
package com.evdavan.aio.more;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.evdavan.aio.R;

import util.android.support.CommonActivity;
import util.FeedbackHelper;
import util.navigation.ContextUtil;
import util.analytics.FirebaseEventUtil;
import android.text.style.ImageSpan;

public class FeedbackActivity extends CommonActivity {

    private String getStringResource(@StringRes int resId) {
        return getContext().getResources().getString(resId);
    }

    private void sendFeedbackEmail() {
        // The null check skips building and sending the email when getContext() returns null.
        if (getContext() != null) {
            String mailAddress = getStringResource(R.string.more_feedback_email_address);
            String subject = getStringResource(R.string.more_feedback_email_title);
            String body = FeedbackHelper.buildDeviceInfo(getContext());
            ContextUtil.sendEmail(getContext(), mailAddress, subject, body);
        }
    }

    private void onYesClicked(View view) {
        ContextUtil.openUrl(getContext(), getStringResource(R.string.play_google_url));
        FirebaseEventUtil.sendSimpleEvent(getContext(), "More_Feedback_yes");
    }

    private void onNoClicked(View view) {
        sendFeedbackEmail();
        FirebaseEventUtil.sendSimpleEvent(getContext(), "More_Feedback_No");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setTitle(R.string.more_other_feedback);
        super.onCreate(savedInstanceState);

        findViewById(R.id.tv_feed_yes).setOnClickListener(view -> onYesClicked(view));
        findViewById(R.id.tv_feed_no).setOnClickListener(view -> onNoClicked(view));

        // Two spaces are appended: the image span replaces the last one, and the other separates
        // the icon from the text.
        String feedbackQuestion = getContext().getResources().getString(R.string.feedback_question) + "  ";
        Drawable feedbackIcon = getContext().getResources().getDrawable(R.drawable.img_feedback_heart);
        // An ImageSpan draws its drawable within the drawable's bounds, so the bounds are set to
        // the intrinsic size first.
        feedbackIcon.setBounds(0, 0, feedbackIcon.getIntrinsicWidth(), feedbackIcon.getIntrinsicHeight());
        ImageSpan iconSpan = new ImageSpan(feedbackIcon);
        SpannableStringBuilder spannableString = new SpannableStringBuilder(feedbackQuestion);
        // The span covers only the final character, the space that the icon takes over.
        spannableString.setSpan(iconSpan, feedbackQuestion.length() - 1, feedbackQuestion.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) findViewById(R.id.tv_tip)).setText(spannableString);

        FirebaseEventUtil.sendSimpleEvent(getContext(), "More_Feedback");
    }

    @Override
    protected int getContentViewLayoutRes() {
        return R.layout.feedback_activity;
    }

    @Override
    protected String getTag() {
        return null;
    }


}
