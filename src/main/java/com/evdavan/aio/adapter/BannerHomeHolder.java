/*
 * Holds a home banner row's two images, its text container and two title views, looked up by id
 * once when the holder is built so binding code can reach them directly. A field is null when the
 * inflated layout has no view with that id.
 */
package com.evdavan.aio.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evdavan.aio.R;

public class BannerHomeHolder extends RecyclerView.ViewHolder {
    public ImageView bannerImage;
    public ImageView leftImage;
    public LinearLayoutCompat bannerTextLayout;
    public TextView challengeTitle1;
    public TextView challengeTitle2;

    public BannerHomeHolder(@NonNull View itemView) {
        super(itemView);
        bannerImage = itemView.findViewById(R.id.banner_image);
        leftImage = itemView.findViewById(R.id.left_image);
        bannerTextLayout = itemView.findViewById(R.id.banner_text_layout);
        challengeTitle1 = itemView.findViewById(R.id.challenge_title1);
        challengeTitle2 = itemView.findViewById(R.id.challenge_title2);
    }
}
