/*
 * Fills rows of an album's track list with name, one-based position and formatted duration, and
 * marks the row whose luId matches the track MusicPlayerUtils reports as current. The current row
 * is selected and shows a play icon whose selected state follows isPlaying. While the player
 * reports both service and buffering, that row also shows a progress wheel.
 */
package com.evdavan.aio.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.evdavan.aio.R;
import com.evdavan.aio.bean.MusicEntity;
import com.evdavan.aio.music.MusicPlayerUtils;
import com.evdavan.aio.vip.VipSettings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

import util.NotificationHelper;

public class AlbumListAdapter extends BaseQuickAdapter<MusicEntity, BaseViewHolder> {


    public AlbumListAdapter(@Nullable List<MusicEntity> data) {
        super(R.layout.album_list_item, data);
    }

    @Override
    protected void convert(@NotNull BaseViewHolder holder, MusicEntity musicEntity) {
        holder.setText(R.id.name_text, musicEntity.getName())
                .setText(R.id.position_text, String.valueOf(holder.getAdapterPosition() + 1))
                .setText(R.id.duration_text, NotificationHelper.formatMinSec(getContext(), musicEntity.getDuration()))
                .setGone(R.id.lock_iv, musicEntity.isFree() ? musicEntity.isFree() : musicEntity.isUnlock())
                .setGone(R.id.play_iv, true)
                .setGone(R.id.progress_wheel, true);
        // This is reset before the match check because holders are recycled and may still carry
        // the selection of an earlier track.
        holder.getView(R.id.item_container).setSelected(false);
        MusicPlayerUtils util = MusicPlayerUtils.INSTANCE;
        if (util.getCurrentSong() != null && util.getCurrentSong() instanceof MusicEntity) {
            MusicEntity currentEntity = (MusicEntity) util.getCurrentSong();
            if (currentEntity.getLuId() == musicEntity.getLuId()) {
                holder.getView(R.id.item_container).setSelected(true);
                holder.getView(R.id.play_iv).setSelected(util.isPlaying());
                holder.setGone(R.id.play_iv, false);
            }
            if (currentEntity.getLuId() == musicEntity.getLuId() && util.isService() && util.isBuffer()) {
                holder.setGone(R.id.progress_wheel, false);
            }
        }
        // This runs after all other steps, so VIP status hides the lock even for tracks that are
        // neither free nor unlocked.
        if (VipSettings.isVip()) holder.setGone(R.id.lock_iv, true);
    }
}
