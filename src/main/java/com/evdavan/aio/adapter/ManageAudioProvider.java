/*
 * Binds one recorded-audio node of a node-based list to the manage_audio_item row. The row shows a
 * favorite icon, a formatted date and duration, a red dot, an optional sound label, the checkbox
 * state and a noise waveform in a RecordVoiceProgress. The waveform samples come from a JSON float
 * array on the entity; they are parsed the first time the row is bound and cached in entity.reals.
 * Checkbox presses flip entity.check and are passed, with the row's adapter position, to the
 * OnItemCheckListener given through setListener.
 */
package com.evdavan.aio.adapter;

import android.text.TextUtils;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.gson.reflect.TypeToken;
import com.evdavan.aio.R;
import com.evdavan.aio.bean.ManageAudioEntity;
import com.evdavan.view.RecordVoiceProgress;

import java.util.ArrayList;

import util.JsonUtil;
import util.NotificationHelper;
import util.TimeFormatter;
import util.ui.SoundLabels;

public class ManageAudioProvider extends com.chad.library.adapter.base.provider.BaseNodeProvider {

    private OnItemCheckListener listener;

    /**
     * convert calls setChecked before it replaces the listener, so a recycled row's previous
     * listener, still bound to another entity, sees that change too. The isPressed test stops that
     * stale call from flipping the wrong entity.
     */
    private void onCheckToggled(ManageAudioEntity.AudioEntity entity, BaseViewHolder helper, CompoundButton buttonView, boolean isChecked) {
        // only react to user presses, not to programmatic setChecked
        if (buttonView.isPressed()) {
            // Flips rather than copying isChecked; the two agree because convert has just set the
            // box from entity.check.
            entity.check = !entity.check;
            if (listener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
                // removed.
                listener.onItemChecked(isChecked, helper.getAdapterPosition());
            }
        }
    }

    public void setListener(OnItemCheckListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemViewType() {
        return ManageAudioAdapter.TYPE_AUDIO;
    }

    @Override
    public int getLayoutId() {
        return R.layout.manage_audio_item;
    }

    @Override
    public void convert(@org.jetbrains.annotations.NotNull BaseViewHolder helper, com.chad.library.adapter.base.entity.node.BaseNode item) {
        ManageAudioEntity.AudioEntity entity = (ManageAudioEntity.AudioEntity) item;
        AppCompatCheckBox check = helper.getView(R.id.checkbox);
        helper.setGone(R.id.favorite_iv, !entity.isFavorite);
        helper.setText(R.id.date_text, TimeFormatter.formatTime(entity.createDate));
        helper.setText(R.id.dur_text, NotificationHelper.formatDurationShort(entity.totalDur));
        helper.setGone(R.id.reddot_container, entity.isClicked);
        // A labelIndex of zero or below hides the label.
        if (entity.labelIndex > 0) {
            helper.setGone(R.id.label, false);
            helper.setText(R.id.label, SoundLabels.getLabel(helper.itemView.getContext(), entity.labelIndex));
        } else {
            helper.setGone(R.id.label, true);
        }
        check.setChecked(entity.check);
        RecordVoiceProgress progressView = helper.getView(R.id.progress_view);
        // parse the JSON noise samples once and cache them on the entity
        if (!TextUtils.isEmpty(entity.realTimeNoise) && entity.reals == null) {
            // Example: "[0.5,1.2]" becomes reals {0.5f, 1.2f}. When realTimeNoise is empty, reals
            // stays null and setVoice receives null.
            ArrayList<Float> floats = JsonUtil.gson.fromJson(entity.realTimeNoise, new TypeToken<ArrayList<Float>>() {
            }.getType());
            float[] reals = new float[floats.size()];
            for (int i = 0; i < floats.size(); i++) {
                reals[i] = floats.get(i);
            }
            entity.reals = reals;
        }
        progressView.setVoice(entity.reals);
        progressView.setMax(entity.max);
        progressView.setProgress(entity.progress);
        // Installed after setChecked so that the binding's own state change never reaches this
        // entity's listener.
        check.setOnCheckedChangeListener((buttonView, isChecked) -> onCheckToggled(entity, helper, buttonView, isChecked));
    }

    /**
     * Receives the new checked state and the row position after a user press.
     */
    public interface OnItemCheckListener {
        void onItemChecked(boolean isChecked, int position);
    }
}
