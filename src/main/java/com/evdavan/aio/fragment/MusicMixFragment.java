/*
 * Reuses the music grid to show every track and mix held by the shared view model, with a
 * mix-editor tile kept at the front. Its init replaces the base init and does not call it. The
 * lambdas in that init call this class's private handlers, so they handle clicks on this page
 * instead of the base ones. Tapping the tile opens MixActivity, tapping any other entry builds a
 * play queue without access checks, and child clicks toggle favourites or confirm a delete.
 */
package com.evdavan.aio.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.afollestad.materialdialogs.MaterialDialog;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.evdavan.aio.R;
import com.evdavan.aio.activity.MixActivity;
import com.evdavan.aio.activity.MusicPlayActivity;
import com.evdavan.aio.adapter.MusicAdapter;
import com.evdavan.aio.bean.MusicEntity;
import com.evdavan.aio.bean.MusicFragmentListEntity;
import com.evdavan.aio.music.MusicPlayerUtils;
import com.evdavan.aio.music.entity.MusicType;
import com.evdavan.aio.viewmodel.MusicListViewModel;
import com.evdavan.aio.viewmodel.MusicViewModelStoreOwner;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import util.DialogUtil;
import util.JsonUtil;
import util.PreferenceKeys;
import util.analytics.FirebaseEventUtil;
import util.ui.PreferenceUtil;

public class MusicMixFragment extends MusicFragment {

    /**
     * Unlike the base page there is no VIP, free or unlock check. Every entry except the type-4
     * tile and type-1 entries plays.
     */
    private void onItemClicked(BaseQuickAdapter baseAdapter, View view, int idx) {
        MusicFragmentListEntity.MusicFragmentList item = musicList.get(idx);
        // Type 4 is the tile that init places at index 0, and it opens MixActivity.
        if (item.getType() == 4) {
            startActivity(new Intent(requireActivity(), MixActivity.class));
        } else {
            MusicEntity entity = new MusicEntity();
            MusicEntity current = null;
            if (MusicPlayerUtils.INSTANCE.getCurrentSong() instanceof MusicEntity) {
                current = (MusicEntity) MusicPlayerUtils.INSTANCE.getCurrentSong();
            }
            // If the tapped entry is already the current song, only its favourite flag is copied
            // and playback resumes if paused.
            if (current != null && MusicAdapter.isSameMusic(current, item)) {
                ((MusicEntity) MusicPlayerUtils.INSTANCE.getCurrentSong()).setFav(item.isFav());
                if (!MusicPlayerUtils.INSTANCE.isPlaying()) {
                    MusicPlayerUtils.INSTANCE.play();
                }
            } else {
                List list = new ArrayList<>();
                for (MusicFragmentListEntity.MusicFragmentList child : musicList) {
                    // The tile and type-1 entries are left out of the queue, so queue indexes
                    // differ from grid indexes.
                    if (child.getType() == 4 || child.getType() == 1) {
                        continue;
                    }

                    MusicEntity musicItem = new MusicEntity();
                    musicItem.setCateName(child.getCateName());
                    musicItem.setCover(child.getCover());
                    musicItem.setDuration(child.getDuration());
                    musicItem.setFav(child.isFav());
                    musicItem.setFree(child.isFree());
                    musicItem.setLuId(child.getLuId());
                    musicItem.setName(child.getName());
                    musicItem.setNewflag(child.isNewflag());
                    musicItem.setPosition(child.getPosition());
                    musicItem.setUrl(child.getUrl());
                    musicItem.setPos(position);
                    // The match here uses luId only, unlike the base page, which also compares the
                    // category name. The last match wins.
                    if (child.getLuId() == item.getLuId()) {
                        entity = musicItem;
                    }
                    if (child.getType() == 3) {
                        musicItem.setMusicType(MusicType.MIX);
                        musicItem.setMix(child.getMix());
                    }
                    list.add(musicItem);
                }
                // Example: grid [tile, A, B] with B tapped gives the queue [A, B] and startIndex
                // 1. With no match the method returns without playing.
                int startIndex = list.lastIndexOf(entity);
                if (list.isEmpty() || startIndex < 0) {
                    return;
                }

                MusicPlayerUtils.INSTANCE.playDataAt(list, startIndex);
                PreferenceUtil.putStringPref("music", JsonUtil.INSTANCE.toJson(list));
            }


            // When the flag is set, the player screen is not opened, but the queue has already
            // started.
            if (PreferenceKeys.flag) {
                return;
            }
            startActivity(new Intent(requireActivity(),
                    MusicPlayActivity.class));
        }
    }

    private void onChildClicked(BaseQuickAdapter baseAdapter, View view, int idx) {
        MusicFragmentListEntity.MusicFragmentList item = musicList.get(idx);
        if (view.getId() == R.id.favorite_iv) {
            // The same event is logged for both adding and removing a favourite.
            FirebaseEventUtil.sendSimpleEvent(getContext(), "amusic_mix_save");
            if (item.isFav()) {
                // The list change reads the old flag, so it must run before the flip below.
                viewModel.favoriteList.remove(item);
            } else {
                viewModel.favoriteList.add(0, item);
            }
            item.setFav(!item.isFav());
            // Only type 3 decides the local update here. The base page also checks the category
            // name.
            if (item.getType() == 3) {
                viewModel.updateFavoriteLocal(item.getLuId(), item.isFav());
            } else {
                viewModel.syncTrackFavorite(item);
            }
            // The -1 check uses the position field, and this init never reads the "pos" argument
            // into it.
            if (position == -1) {
                adapter.notifyDataSetChanged();
            } else {
                adapter.notifyItemChanged(idx);
            }
        } else {
            confirmDelete(item);
            FirebaseEventUtil.sendSimpleEvent(getContext(), "amusic_mix_view_delete");
        }
    }

    /**
     * Stores "pos" like the base factories, but this page's init does not read it.
     */
    public static MusicMixFragment newMixInstance(int pos) {
        MusicMixFragment fragment = new MusicMixFragment();
        Bundle args = new Bundle();
        args.putInt("pos", pos);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void confirmDelete(final MusicFragmentListEntity.MusicFragmentList item) {
        DialogUtil.showDialog(getActivity(), -1,
                R.string.mix_delete_title_dialog,
                R.string.record_fragment_delete_dlg_yes,
                R.string.sleeping_time_dlg_cancel,
                R.color.white_transparent_50, R.color.dialog_btn_text, false, new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // Unlike the base page, which passes false, this delete passes true to
                        // updateFavorite.
                        viewModel.updateFavorite(item.getLuId(), true);
                        viewModel.favoriteList.remove(item);
                        adapter.remove(item);
                        // Player data is keyed by luId plus "_1", so luId 7 removes "7_1".
                        MusicPlayerUtils.INSTANCE.removeData(item.getLuId() + "_1");
                        adapter.notifyDataSetChanged();
                    }
                }, null);
    }

    @Override
    protected void init() {
        // Logged once per fragment instance, because the base onResume runs init only once.
        FirebaseEventUtil.sendSimpleEvent(getContext(), "amusic_mix_pgshow");
        // Sets up the same grid as the base init but never reads the "pos" argument.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(requireContext(), 2));
        SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        Objects.requireNonNull(animator).setSupportsChangeAnimations(false);
        recyclerView.setAnimation(null);
        viewModel = new ViewModelProvider(MusicViewModelStoreOwner.getInstance()).get(MusicListViewModel.class);
        // Uses the view model's full track list itself, so the tile inserted below stays in that
        // shared list.
        musicList = viewModel.allTrackList;

        // the first entry of type 4 opens the mix editor
        if (!musicList.isEmpty()) {
            // Checking index 0 stops a second tile from being added when the list already starts
            // with one.
            if (musicList.get(0).getType() != 4) {
                MusicFragmentListEntity.MusicFragmentList item = new MusicFragmentListEntity.MusicFragmentList();
                item.setType(4);
                musicList.add(0, item);
            }
        } else {
            // An empty list becomes a list holding just the tile.
            MusicFragmentListEntity.MusicFragmentList item = new MusicFragmentListEntity.MusicFragmentList();
            item.setType(4);
            musicList.add(0, item);
        }
        adapter = new MusicAdapter(musicList);
        recyclerView.setAdapter(adapter);

        // These lambdas call this class's private onItemClicked and onChildClicked, not the base
        // versions.
        adapter.setOnItemClickListener((adapterView, itemView, index) -> {
            onItemClicked(adapterView, itemView, index);
        });
        adapter.addChildClickViewIds(R.id.favorite_iv, R.id.delete);
        adapter.setOnItemChildClickListener((baseAdapter, view, idx) -> {
            onChildClicked(baseAdapter, view, idx);
        });
    }
}
