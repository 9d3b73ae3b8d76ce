/*
 * Draws header rows of the audio tree with a date, an item count and an arrow at rotation 0 when
 * expanded and −90 degrees when collapsed. A click asks the owning adapter to expand or collapse
 * that group with PAYLOAD_EXPAND, so the rebind goes through the payload convert and the arrow
 * animates. The ExpandListener, if set, is then told the position. A full bind sets the arrow at
 * once with no animation.
 */
package com.evdavan.aio.adapter;

import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;

import com.chad.library.adapter.base.entity.node.BaseNode;
import com.chad.library.adapter.base.provider.BaseNodeProvider;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.evdavan.aio.R;
import com.evdavan.aio.bean.ManageAudioEntity;

import org.jetbrains.annotations.NotNull;

import java.util.List;

import util.TimeFormatter;

public class ManageAudioHeaderProvider extends BaseNodeProvider {

    private ExpandListener expandListener;
    // payload that marks an expand/collapse toggle of the header
    private static final int PAYLOAD_EXPAND = 110;

    /**
     * The target angle depends only on the current expanded flag, so this must run after the flag
     * changes. The animate flag chooses a 200 ms decelerating rotation instead of an instant set.
     */
    private void rotateArrow(BaseViewHolder helper, ManageAudioEntity data, boolean animate) {
        ImageView arrow = helper.getView(R.id.arrow_image);
        if (data.isExpanded()) {
            if (animate) {
                ViewCompat.animate(arrow).setDuration(200)
                        .setInterpolator(new DecelerateInterpolator())
                        .rotation(0f)
                        .start();
            } else {
                arrow.setRotation(0f);
            }
        } else {
            if (animate) {
                ViewCompat.animate(arrow).setDuration(200)
                        .setInterpolator(new DecelerateInterpolator())
                        .rotation(-90f)
                        .start();
            } else {
                arrow.setRotation(-90f);
            }
        }
    }

    public void setExpandListener(ExpandListener listener) {
        this.expandListener = listener;
    }

    @Override
    public int getItemViewType() {
        return ManageAudioAdapter.TYPE_HEADER;
    }

    @Override
    public void convert(@NotNull BaseViewHolder helper, BaseNode item) {
        ManageAudioEntity data = (ManageAudioEntity) item;
        helper.setText(R.id.date, TimeFormatter.usDateFormat.format(data.date));
        // The count is the size of the header's data list, turned into a string and inserted into
        // the format resource.
        helper.setText(R.id.audio_count, String.format(context.getString(R.string.audio_count_title), data.data.size() + ""));
        rotateArrow(helper, data, false);
    }

    @Override
    public void convert(@NotNull BaseViewHolder helper, BaseNode item, @NotNull List<?> payloads) {
        ManageAudioEntity data = (ManageAudioEntity) item;
        // Headers with no child nodes skip the payload update, so their arrow keeps its current
        // rotation.
        if (data.getChildNode() == null || data.getChildNode().size() == 0) {
            return;
        }
        for (Object payload : payloads) {
            // Payloads other than the expand marker are ignored in this loop.
            if (payload instanceof Integer && (int) payload == PAYLOAD_EXPAND) {
                rotateArrow(helper, data, true);
            }
        }
    }

    @Override
    public void onClick(@NotNull BaseViewHolder helper, @NotNull View view, BaseNode data, int position) {
        // The payload passed here is the value the payload convert checks for to animate the
        // arrow.
        getAdapter().expandOrCollapse(position, true, true, PAYLOAD_EXPAND);
        if (expandListener != null) {
            this.expandListener.onExpandToggled(position);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.audio_heard_item;
    }

    public interface ExpandListener {
        void onExpandToggled(int position);
    }
}
