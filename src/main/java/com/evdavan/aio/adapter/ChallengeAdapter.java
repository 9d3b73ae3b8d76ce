/*
 * Renders challenge calendar cells with a time, an optional "/month" suffix and a status dot.
 * Invalid and future entries hide the dot, and other entries show a green dot when complete and a
 * red one when not.
 */
package com.evdavan.aio.adapter;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.evdavan.aio.R;
import com.evdavan.aio.bean.ChallengeTimeEntity;

import java.util.List;

public class ChallengeAdapter extends BaseQuickAdapter<ChallengeTimeEntity, BaseViewHolder> {

    public ChallengeAdapter(@Nullable List<ChallengeTimeEntity> data) {
        super(R.layout.challenge_cal_item, data);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, ChallengeTimeEntity item) {
        helper.setText(R.id.time, item.getTime());
        // A null or empty month clears the text, so a recycled cell does not keep an earlier
        // month.
        if (!TextUtils.isEmpty(item.getMonth())) {
            helper.setText(R.id.month, "/" + item.getMonth());
        } else {
            helper.setText(R.id.month, "");
        }

        // Invalid is checked before future, so an entry that is both takes the first branch; both
        // branches pass false and hide the dot.
        if (item.isInvalid()){
            helper.setVisible(R.id.status, !item.isInvalid());
        } else if (item.isFuture()) {
            helper.setVisible(R.id.status, !item.isFuture());
        } else {
            helper.setVisible(R.id.status, true);
            helper.setImageResource(R.id.status,item.isComplete()?R.drawable.challenge_green_point:R.drawable.challenge_red_point);
        }
    }
}
