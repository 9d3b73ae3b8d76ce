/*
 * Shows each contribution group as a title and a comma-separated list of its contributions in
 * natural sort order. Every title ends with a colon except the last row's, which ends with a
 * period.
 */
package com.evdavan.aio.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.evdavan.aio.R;
import com.evdavan.aio.bean.ContributeEntity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

public class ContributeAdapter extends BaseQuickAdapter<ContributeEntity, BaseViewHolder> {


    public ContributeAdapter(@Nullable List<ContributeEntity> data) {
        super(R.layout.contribute_item, data);
    }

    @Override
    protected void convert(@NotNull BaseViewHolder holder, ContributeEntity contributeEntity) {
        if (holder.getAdapterPosition() != (getData().size() - 1)) {
            holder.setText(R.id.title, contributeEntity.getTitle() + ":");
        } else {
            holder.setText(R.id.title, contributeEntity.getTitle() + ".");
        }
        StringBuilder builder = new StringBuilder();
        // Sorts the entity's own list in place on every bind, so the stored order changes as well
        // and the elements must be Comparable.
        Collections.sort(contributeEntity.getContributes());
        for (int i = 0; i < contributeEntity.getContributes().size(); i++) {
            builder.append(contributeEntity.getContributes().get(i));
            // No separator follows the last element: ["a", "b"] yields "a, b", and an empty list
            // yields an empty string.
            if (i != (contributeEntity.getContributes().size() - 1)) builder.append(", ");
        }
        holder.setText(R.id.content, builder.toString());
    }
}
