/*
 * Shows a two-column grid of sound entries for one page, chosen by the "pos" argument: -1 shows
 * the shared favourites list, and any other value shows that album from the shared view model.
 * createView is empty, so init runs once from the first onResume, and every resume after that
 * refreshes the adapter. Tapping an entry opens its album, resumes the current song, or builds a
 * play queue and hands it to the global player. Child clicks toggle favourites or confirm a
 * delete. Subclasses reuse adapter, viewModel, musicList and position.
 */
package com.evdavan.aio.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.afollestad.materialdialogs.MaterialDialog;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.evdavan.aio.R;
import com.evdavan.aio.activity.AlbumListActivity;
import com.evdavan.aio.activity.MusicListActivity;
import com.evdavan.aio.activity.MusicPlayActivity;
import com.evdavan.aio.adapter.MusicAdapter;
import com.evdavan.aio.bean.MusicEntity;
import com.evdavan.aio.bean.MusicFragmentListEntity;
import com.evdavan.aio.music.MusicPlayerUtils;
import com.evdavan.aio.music.entity.MusicType;
import com.evdavan.aio.viewmodel.MusicListViewModel;
import com.evdavan.aio.viewmodel.MusicViewModelStoreOwner;
import com.evdavan.aio.vip.VipSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import util.DialogUtil;
import util.JsonUtil;
import util.PreferenceKeys;
import util.analytics.FirebaseEventUtil;
import util.ui.PreferenceUtil;

public class MusicFragment extends CommonFragment {

    RecyclerView recyclerView;
    public MusicAdapter adapter;
    MusicListViewModel viewModel;
    List<MusicFragmentListEntity.MusicFragmentList> musicList;
    /**
     * Holds the "pos" argument. -1 marks the favourites page, and that changes how the list is
     * refreshed after a favourite toggle.
     */
    int position = 0;

    /**
     * idx is the adapter position and is used directly as an index into musicList, so the two must
     * stay in step.
     */
    private void onItemClicked(BaseQuickAdapter baseAdapter, View view, int idx) {
        MusicFragmentListEntity.MusicFragmentList item = musicList.get(idx);
        // An entry with an album id opens the album page and passes this page's pos and the album
        // id.
        if (!TextUtils.isEmpty(item.getAlbumId())) {
            Intent intent = new Intent(requireActivity(), AlbumListActivity.class);
            intent.putExtra("pos", position);
            intent.putExtra("albumId", item.getAlbumId());
            startActivity(intent);
        } else {
            // Plays the entry when the user is VIP or the entry is free or unlocked. Locked
            // entries fall through to the host activity at the end.
            if (VipSettings.isVip() || item.isFree() || item.isUnlock()) {
                MusicEntity entity = new MusicEntity();
                MusicEntity current = null;
                if (MusicPlayerUtils.INSTANCE.getCurrentSong() instanceof MusicEntity) {
                    current = (MusicEntity) MusicPlayerUtils.INSTANCE.getCurrentSong();
                }
                // If the tapped entry is already the current song, only its favourite flag is
                // copied and playback resumes if paused. The queue is left as it is.
                if (current != null && MusicAdapter.isSameMusic(current, item)) {
                    ((MusicEntity) MusicPlayerUtils.INSTANCE.getCurrentSong()).setFav(item.isFav());
                    if (!MusicPlayerUtils.INSTANCE.isPlaying()) {
                        MusicPlayerUtils.INSTANCE.play();
                    }
                } else {
                    // Builds a new queue from this page. Type-1 entries are skipped. Other entries
                    // are added when they are free, unlocked or of type 3, or when the user is
                    // VIP.
                    List list = new ArrayList<>();
                    for (MusicFragmentListEntity.MusicFragmentList child : musicList) {
                        if (child.getType() == 1) {
                            continue;
                        }

                        MusicEntity musicItem = new MusicEntity();
                        if (child.isFree() || child.isUnlock() || VipSettings.isVip() || child.getType() == 3) {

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
                            // The tapped entry is matched by luId and category name. A later match
                            // overwrites an earlier one, which fits the lastIndexOf below.
                            if (child.getLuId() == item.getLuId() &&
                                    child.getCateName().equals(item.getCateName())) {
                                entity = musicItem;
                            }
                            if (child.getType() == 3) {
                                musicItem.setMusicType(MusicType.MIX);
                                musicItem.setMix(child.getMix());
                            }
                            list.add(musicItem);
                        }
                    }
                    // If no child matched, entity is still the new object that was never added,
                    // and the startIndex < 0 check stops here. Example: entries [type 1, A, B]
                    // with B tapped give the queue [A, B] and startIndex 1.
                    int startIndex = list.lastIndexOf(entity);
                    if (list.isEmpty() || startIndex < 0) {
                        return;
                    }

                    MusicPlayerUtils.INSTANCE.playDataAt(list, startIndex);
                    // After the player gets the queue, the same list is saved as JSON under
                    // "music".
                    PreferenceUtil.putStringPref("music", JsonUtil.INSTANCE.toJson(list));
                }

                // When the flag is set, the player screen is not opened, but the queue has already
                // started.
                if (PreferenceKeys.flag) {
                    return;
                }
                startActivity(new Intent(requireActivity(),
                        MusicPlayActivity.class));
            } else {
                // Locked entries are passed to MusicListActivity when it is the host. Under any
                // other host the tap does nothing.
                if (requireActivity() instanceof MusicListActivity) {
                    ((MusicListActivity) requireActivity()).playMusicItem(item);
                }
            }
        }
    }

    private void onChildClicked(BaseQuickAdapter baseAdapter, View view, int idx) {
        MusicFragmentListEntity.MusicFragmentList item = musicList.get(idx);
        if (view.getId() == R.id.favorite_iv) {
            if (item.isFav()) {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "Sleep_Sounds_Inside_favourite_cancel");
                // The list change reads the old favourite flag, so it must run before the flip
                // below. Un-favouriting removes the entry, and favouriting puts it at the front.
                viewModel.favoriteList.remove(item);
            } else {
                FirebaseEventUtil.sendSimpleEvent(getContext(), "Sleep_Sounds_Inside_favourite");
                viewModel.favoriteList.add(0, item);
            }
            item.setFav(!item.isFav());
            // Type-3 entries, and entries whose category is the mix title, update only locally.
            // All others go through syncTrackFavorite.
            if (item.getType() == 3 || item.getCateName().equals(getString(R.string.mix_title))) {
                viewModel.updateFavoriteLocal(item.getLuId(), item.isFav());
            } else {
                viewModel.syncTrackFavorite(item);
            }
            // On the favourites page the list itself grew or shrank, so the whole grid is redrawn.
            // Elsewhere only the tapped row changes.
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

    public static MusicFragment newInstance(int pos) {
        MusicFragment fragment = new MusicFragment();
        Bundle args = new Bundle();
        args.putInt("pos", pos);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Deletes only after the positive button is pressed, and there is no cancel callback. The
     * entry is un-favourited and removed from the favourites list, the adapter and the player
     * queue, then the grid is redrawn.
     */
    public void confirmDelete(final MusicFragmentListEntity.MusicFragmentList item) {
        DialogUtil.showDialog(getActivity(), -1,
                R.string.mix_delete_title_dialog,
                R.string.record_fragment_delete_dlg_yes,
                R.string.sleeping_time_dlg_cancel,
                R.color.white_transparent_50, R.color.dialog_btn_text, false, new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        viewModel.updateFavorite(item.getLuId(), false);
                        viewModel.favoriteList.remove(item);
                        adapter.remove(item);
                        // The player data is keyed by luId plus "_1", so luId 12 removes "12_1".
                        MusicPlayerUtils.INSTANCE.removeData(item.getLuId() + "_1");
                        adapter.notifyDataSetChanged();
                    }
                }, null);
    }

    @Override
    protected void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    }

    @Override
    protected int getContentViewLayoutRes() {
        return R.layout.music_fragment;
    }

    /**
     * The adapter is null until the first onResume runs init, so earlier calls do nothing.
     */
    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    protected void init() {

        recyclerView = findViewById(R.id.recycler);
        // getArguments must be set, which the newInstance factories do. Without a stored "pos" the
        // page defaults to 0.
        position = getArguments().getInt("pos", 0);
        recyclerView.setLayoutManager(new GridLayoutManager(requireContext(), 2));
        SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        // Turning off change animations makes notifyItemChanged redraw a row in place without a
        // cross-fade. requireNonNull throws if the RecyclerView has no item animator.
        Objects.requireNonNull(animator).setSupportsChangeAnimations(false);
        recyclerView.setAnimation(null);
        // The view model comes from a shared store owner, so every page reads and changes the same
        // favourites and album lists.
        viewModel = new ViewModelProvider(MusicViewModelStoreOwner.getInstance()).get(MusicListViewModel.class);
        // -1 selects the favourites list. Otherwise the album at that index is used, if it exists.
        if (position == -1) {
            musicList = viewModel.favoriteList;
        } else if (viewModel.albumList.size() > position) {
            musicList = viewModel.albumList.get(position).getData();
        }

        adapter = new MusicAdapter(musicList);
        recyclerView.setAdapter(adapter);
        if (position == -1) {
            // Only the favourites page gets an empty view, and its message text is hidden.
            View item = View.inflate(requireContext(), R.layout.record_activity_empty, null);
            TextView tvContent = item.findViewById(R.id.empty_view_message);
            tvContent.setVisibility(View.GONE);
            adapter.setEmptyView(item);
        }
        adapter.setOnItemClickListener((adapterView, itemView, index) -> {
            onItemClicked(adapterView, itemView, index);
        });
        // Clicks on these two child views go to onChildClicked. Any id other than favorite_iv is
        // handled as a delete.
        adapter.addChildClickViewIds(R.id.favorite_iv, R.id.delete);
        adapter.setOnItemChildClickListener((baseAdapter, view, idx) -> {
            onChildClicked(baseAdapter, view, idx);
        });
    }

    private boolean initialized = false;

    @Override
    public void onResume() {
        super.onResume();
        // The flag makes init run on the first resume only, while refreshAdapter below runs on
        // every resume.
        if (!initialized) {
            initialized = true;

            init();
        }
        refreshAdapter();
    }
}
