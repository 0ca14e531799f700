/*
 * Supplies slides to an auto image slider from a list that starts empty and grows only through
 * addItem. Each slide inflates the banner layout, and only a ResultCode whose code is 1 gets the
 * merchant slider image.
 */
package com.zenvinix.mobile.podibusiness.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.model.ResultCode;
import com.smarteist.autoimageslider.SliderViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class BannerSliderAdapter extends SliderViewAdapter<BannerViewHolder> {

    private Context context;

    /**
     * Starts empty, so the slider has no slides until addItem is called.
     */
    private List<ResultCode> items = new ArrayList<>();

    public BannerSliderAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Appends without checking for duplicates and notifies on every call, so adding n items
     * triggers n redraws.
     */
    public void addItem(ResultCode sliderItem) {
        items.add(sliderItem);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(BannerViewHolder viewHolder, int finalPosition) {

        // Codes other than 1 leave the image view as it was inflated or as a reused holder last
        // left it.
        if (items.get(finalPosition).getCode() == 1){
            viewHolder.image.setImageDrawable(context.getResources().getDrawable(R.drawable.merchant_slider_image));
        }

    }

    @Override
    public BannerViewHolder onCreateViewHolder(ViewGroup parent) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_slider_layout_item, null);
        return new BannerViewHolder(view);
    }
}
