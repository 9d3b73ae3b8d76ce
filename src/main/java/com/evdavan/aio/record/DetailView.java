/*
 * Defines the base for each panel on the result screen. A subclass builds its views in createView,
 * and the hook methods do nothing unless overridden.
 */
package com.evdavan.aio.record;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.evdavan.aio.bean.SectionModel;

public abstract class DetailView {
    Activity activity;
    Context appContext;
    ViewGroup rootView;
    SectionModel section;

    DetailView(Context context, SectionModel sectionModel) {
        this.appContext = context.getApplicationContext();
        // The cast requires the caller to pass an Activity, otherwise a ClassCastException is
        // thrown. appContext keeps the application context for long-lived uses.
        this.activity = (Activity) context;
        this.section = sectionModel;
    }

    public abstract View createView();

    public void refresh() {

    }

    public void onStop() {

    }

    public void clear() {

    }

    public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }
}
