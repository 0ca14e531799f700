/*
 * Holds the image view and two text views looked up from a single slider item layout, for use by
 * the banner adapter in the same package.
 */
package com.zenvinix.mobile.podibusiness.adapter;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.smarteist.autoimageslider.SliderViewAdapter;

class BannerViewHolder extends SliderViewAdapter.ViewHolder {

    /**
     * Package-private so BannerSliderAdapter can set the drawable directly.
     */
    AppCompatImageView image;
    CustomFontTextView description, title;
    View rootView;

    public BannerViewHolder(View itemView) {
        super(itemView);

        image = itemView.findViewById(R.id.ivBanner);
        description = itemView.findViewById(R.id.tvDescription);
        title = itemView.findViewById(R.id.tvTitle);

        this.rootView = itemView;

    }

}
