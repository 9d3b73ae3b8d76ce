/*
 * Binds a multi-type sound list of tracks, albums, ad slots, mixes and an "add mix" tile. Each
 * content row loads its cover with Glide over a default placeholder and sets the title, lock and
 * availability badges, then adjusts the row by type: duration for tracks, session count for
 * albums, and a strip of small cover icons for mixes. It then compares the row with the player's
 * current MusicEntity to show a playing animation, a paused play icon or a buffering wheel. Last,
 * it hides the lock for VIP users.
 */
package com.evdavan.aio.adapter;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.evdavan.aio.R;
import com.evdavan.aio.bean.MusicEntity;
import com.evdavan.aio.bean.MusicFragmentListEntity.MusicFragmentList;
import com.evdavan.aio.music.MusicPlayerUtils;
import com.evdavan.aio.music.entity.MixEntity;
import com.evdavan.aio.music.entity.MusicType;
import com.evdavan.aio.vip.VipSettings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

import util.NotificationHelper;
import util.StringUtils;
import util.rxview.DensityUtil;

public class MusicAdapter extends BaseMultiItemQuickAdapter<MusicFragmentList, BaseViewHolder> {

    /**
     * Five placeholder drawables. convert picks one by adapter position modulo 5, so positions 0
     * to 4 each get a different one and position 5 reuses the first. The 5 is written as a
     * literal, so it must match this list's size.
     */
    public static List<Integer> defaultCoverIds = new ArrayList<>();

    static {
        defaultCoverIds.add(R.drawable.sound_item_default_1);
        defaultCoverIds.add(R.drawable.sound_item_default_2);
        defaultCoverIds.add(R.drawable.sound_item_default_3);
        defaultCoverIds.add(R.drawable.sound_item_default_4);
        defaultCoverIds.add(R.drawable.sound_item_default_5);
    }

    /**
     * Type codes are fixed at 0 to 4 in the constructor, and the switch in convert uses the same
     * numbers as literals, so the two must stay in step.
     */
    private final int typeMusic;
    private final int typeAlbum;
    private final int typeAd;
    private final int typeMix;
    private final int typeAddMix;


    public MusicAdapter(@Nullable List<MusicFragmentList> data) {
        super(data);
        typeMusic = 0;
        typeAlbum = 1;
        typeAd = 2;
        typeMix = 3;
        typeAddMix = 4;
        addItemType(typeMusic, R.layout.sound_setting_activity_item_content);
        addItemType(typeAlbum, R.layout.sound_setting_activity_item_content);
        addItemType(typeAd, R.layout.sound_setting_activity3_adview);
        addItemType(typeMix, R.layout.sound_setting_activity_item_content);
        addItemType(typeAddMix, R.layout.mix_add_item_content);
    }


    @Override
    protected void convert(@NotNull BaseViewHolder holder, MusicFragmentList musicFragmentList1) {
        // The "add mix" tile has its own layout and nothing to bind.
        if (typeAddMix == musicFragmentList1.getItemType()) return;
        // cycles through the default covers by position
        ((RequestBuilder) ((RequestBuilder) Glide.with(getContext()).load(musicFragmentList1.getCover())
                .dontAnimate())
                .placeholder(defaultCoverIds.get(holder.getAdapterPosition() % 5)))
                .into((ImageView) holder.getView(R.id.content_logo_iv));
        holder.setText(R.id.content_tv, StringUtils.formatTitle(musicFragmentList1.getName()))
                .setImageResource(R.id.favorite_iv, musicFragmentList1.isFav() ? R.drawable.ic_sleep_sound_love : R.drawable.ic_sleep_sound_unlove)
                .setGone(R.id.play_iv, true)
                .setGone(R.id.play_lottie, true)
                .setGone(R.id.progress_wheel, true)
                .setGone(R.id.content_lock, musicFragmentList1.isFree() ? musicFragmentList1.isFree() : musicFragmentList1.isUnlock())
                .setGone(R.id.content_exists, musicFragmentList1.isFree() ? !musicFragmentList1.isFree() : !musicFragmentList1.isUnlock())
                .setGone(R.id.content_new, !musicFragmentList1.isNewflag());
        holder.setVisible(R.id.favorite_iv, false);
        switch (musicFragmentList1.getItemType()) {
            case 0:
                holder.setText(R.id.duration_tv, NotificationHelper.formatMinSec(getContext(), musicFragmentList1.getDuration()));
                break;
            case 1:
                //专辑
                holder.setText(R.id.duration_tv, String.format(getContext().getResources().getString(R.string.sound_sessions), musicFragmentList1.getMusicSet().size()));
                holder.setGone(R.id.content_lock, true);
                holder.setGone(R.id.content_exists, true);
                break;
            case 2:
                break;
            case 3:
                holder.setGone(R.id.duration_tv, true);
                holder.setGone(R.id.content_exists, true);
                holder.setGone(R.id.content_lock, true);
                LinearLayoutCompat linearLayoutCompat = holder.getView(R.id.icon_layout);
                // Icons from an earlier bind are removed first. Then one 28 dp circular icon with
                // a translucent black tint is added per mix component, with 5 dp padding and 5 dp
                // top and bottom margins.
                linearLayoutCompat.removeAllViews();
                for (MixEntity entity : musicFragmentList1.getMix()) {
                    ImageView view = new ImageView(getContext());
                    view.setBackgroundResource(R.drawable.circular_bg);
                    view.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#4D000000")));
                    ((RequestBuilder) Glide.with(getContext()).load(entity.getCover()).dontAnimate()).into(view);
                    LinearLayout.LayoutParams params = new LinearLayoutCompat.LayoutParams(DensityUtil.dpToPx(getContext(), 28.0F), DensityUtil.dpToPx(getContext(), 28.0F));
                    int padding = DensityUtil.dpToPx(getContext(), 5.0F);
                    view.setPadding(padding, padding, padding, padding);
                    params.setMargins(0, padding, 0, padding);
                    linearLayoutCompat.addView(view, params);
                }
                // The delete button is shown for mixes, and the player checks below hide it again
                // on the row that is playing or paused.
                holder.setGone(R.id.delete, false);
                break;
        }
        MusicPlayerUtils util = MusicPlayerUtils.INSTANCE;
        if (util.getCurrentSong() != null && util.getCurrentSong() instanceof MusicEntity) {
            MusicEntity currentEntity = (MusicEntity) util.getCurrentSong();
            // Any row whose album id equals the current track's shows the playing animation while
            // playback runs; an empty album id on the current track never matches.
            if (!TextUtils.isEmpty(currentEntity.getAlbumId()) && util.isPlaying() && currentEntity.getAlbumId().equals(musicFragmentList1.getAlbumId())) {
                holder.setGone(R.id.play_lottie, false);
            }
            // On the row that matches the current track, playing shows the animation and paused
            // shows the play icon, and both states hide delete.
            if (isSameMusic(currentEntity, musicFragmentList1) && util.isPlaying()) {
                holder.setGone(R.id.play_lottie, false);
                holder.setGone(R.id.delete, true);
            }
            if (isSameMusic(currentEntity, musicFragmentList1) && !util.isPlaying()) {
                holder.setGone(R.id.play_iv, false);
                holder.setGone(R.id.delete, true);
            }
            // The buffering wheel needs both the service and buffer flags from the player.
            if (isSameMusic(currentEntity, musicFragmentList1) && util.isService() && util.isBuffer()) {
                holder.setGone(R.id.progress_wheel, false);
            }
        }
        // This runs last, so VIP status overrides the lock state set by the type switch.
        if (VipSettings.isVip()) holder.setGone(R.id.content_lock, true);
    }

    /**
     * A row matches when luId, type and name all agree. Type 3 counts as MIX and any other type as
     * MUSIC, so a mix and a track sharing a luId and name do not match. The player's name is the
     * receiver of equals and must be non-null.
     */
    public static boolean isSameMusic(MusicEntity mPlayingSong, MusicFragmentList currentSong) {
        if (mPlayingSong.getLuId() != currentSong.getLuId()) return false;
        MusicType type = currentSong.getType() == 3 ? MusicType.MIX : MusicType.MUSIC;
        if (mPlayingSong.getMusicType() != type) return false;
        if (!mPlayingSong.getName().equals(currentSong.getName())) return false;
        return true;
    }
}
