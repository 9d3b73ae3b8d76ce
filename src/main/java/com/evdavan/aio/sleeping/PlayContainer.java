/*
 * Groups the views for one playback item: a ProgressWheel, three ImageViews and two TextViews,
 * with no behaviour.
 */
package com.evdavan.aio.sleeping;

import android.widget.ImageView;
import android.widget.TextView;

import com.pnikosis.materialishprogress.ProgressWheel;

class PlayContainer {
    ProgressWheel mLoading;
    ImageView mMusicImage;
    TextView mTitleText;
    TextView musicTime;
    ImageView musicList;
    ImageView mBtnImage;
}
