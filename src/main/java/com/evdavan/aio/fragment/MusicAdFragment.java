/*
 * Extends the music grid with a step that runs after the base init has built the adapter. For
 * non-VIP users it logs two analytics events. For VIP users it removes the first entry of type 2
 * from the adapter. refreshSelection repeats that removal on demand.
 */
package com.evdavan.aio.fragment;

import android.os.Bundle;

import com.evdavan.aio.bean.MusicFragmentListEntity;
import com.evdavan.aio.vip.VipSettings;

import java.util.List;

import util.analytics.FirebaseEventUtil;

public class MusicAdFragment extends MusicFragment {

    private boolean shown = false;

    /**
     * Stores the page index under the same "pos" key that the base init reads.
     */
    public static MusicAdFragment newAdInstance(int pos) {
        MusicAdFragment fragment = new MusicAdFragment();
        Bundle args = new Bundle();
        args.putInt("pos", pos);
        fragment.setArguments(args);
        return fragment;
    }

    private void checkAdShow() {
        if (!VipSettings.isVip()) {
            FirebaseEventUtil.sendSimpleEvent(getContext(), "Ad_Records_Request");
            FirebaseEventUtil.sendSimpleEvent(getContext(), "ad_music_pgshow_free");
        } else {
            selectCurrentMusicItem();
        }
    }

    /**
     * Scans the adapter data and removes only the first entry of type 2. It does nothing when the
     * adapter is still null before init, or when no such entry exists.
     */
    private void selectCurrentMusicItem() {
        if (adapter != null) {
            MusicFragmentListEntity.MusicFragmentList found = null;
            List<MusicFragmentListEntity.MusicFragmentList> data = adapter.getData();
            for (MusicFragmentListEntity.MusicFragmentList item : data) {
                if (item.getType() == 2) {
                    found = item;
                    break;
                }
            }
            if (found != null) {
                adapter.remove(found);
            }
        }
    }

    @Override
    protected void init() {
        super.init();
        checkAdShow();
    }

    public void refreshSelection() {
        selectCurrentMusicItem();
    }
}
