/*
 * Adds the last panel of the result screen, a button that logs the "Result_btn_Explore" analytics
 * event and closes the hosting activity.
 */
package com.evdavan.aio.record;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.evdavan.aio.R;
import com.evdavan.aio.bean.SectionModel;

import util.analytics.FirebaseEventUtil;

class ButtonDetailView extends DetailView {
    private static final String TAG = "ButtonDetailView";
    private View buttonContainer;
    ButtonDetailView(Context appContext, SectionModel sectionModel) {
        super(appContext, sectionModel);
    }

    @Override
    public View createView() {
        rootView = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.vip_result_activity_btn_explore, null);
        buttonContainer = rootView.findViewById(R.id.button_container);
        buttonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseEventUtil.sendSimpleEvent(appContext, "Result_btn_Explore");
                // RESULT_OK is set before finish() so that it reaches whoever started the activity
                // for a result.
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        });

        return rootView;
    }
}
