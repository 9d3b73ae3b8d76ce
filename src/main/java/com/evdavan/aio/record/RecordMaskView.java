/*
 * Holds public references to a record mask's root and content views and to its title and subtitle
 * text views.
 */
package com.evdavan.aio.record;

import android.view.View;
import android.widget.TextView;

public class RecordMaskView{

    public View rootView;

    public View contentView;

    public TextView titleText;
    public TextView subtitleText;

    public static final String TAG = "RecordMaskView";

}
