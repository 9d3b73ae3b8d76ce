/*
 * Shows recorded audio as a tree in which ManageAudioEntity nodes are group headers and
 * ManageAudioEntity.AudioEntity nodes are the entries under them. getItemType maps each node to a
 * type code, and the provider with that code draws it. The two setters pass click listeners on to
 * the providers built in the constructor.
 */
package com.evdavan.aio.adapter;

import com.chad.library.adapter.base.BaseNodeAdapter;
import com.chad.library.adapter.base.entity.node.BaseNode;
import com.evdavan.aio.bean.ManageAudioEntity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public class ManageAudioAdapter extends BaseNodeAdapter {

    ManageAudioProvider audioProvider;
    ManageAudioHeaderProvider headerProvider;

    /**
     * ManageAudioHeaderProvider returns TYPE_HEADER from here as its view type, which ties header
     * nodes to that provider.
     */
    public static int TYPE_HEADER = 1;
    public static int TYPE_AUDIO = 2;

    public ManageAudioAdapter(@Nullable List<BaseNode> data) {
        super(data);
        headerProvider = new ManageAudioHeaderProvider();
        audioProvider = new ManageAudioProvider();
        addNodeProvider(headerProvider);
        addNodeProvider(audioProvider);
    }

    @Override
    protected int getItemType(@NotNull List<? extends BaseNode> list, int i) {
        BaseNode node = list.get(i);
        if (node instanceof ManageAudioEntity) {
            return TYPE_HEADER;
        }
        if (node instanceof ManageAudioEntity.AudioEntity) {
            return TYPE_AUDIO;
        }
        // Any other node class gets 0, a type no provider in this adapter registers.
        return 0;
    }

    public void setHeaderClickListener(ManageAudioHeaderProvider.ExpandListener listener) {
        headerProvider.setExpandListener(listener);
    }

    public void setAudioClickListener(ManageAudioProvider.OnItemCheckListener listener) {
        audioProvider.setListener(listener);
    }
}
