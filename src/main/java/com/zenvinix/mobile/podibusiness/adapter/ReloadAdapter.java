/*
 * Shows a list of PaymentOptions as selectable amount tiles from adapter_reload. Each tile has a
 * price, a currency label, a discount or reward badge, cash-back text and an optional promotion
 * image loaded by Glide with an authorization header. onBindViewHolder works in three stages:
 * amount and badges, chosen by whether the option is the custom entry (id -1); then cash-back
 * text; then tile styling, chosen by whether the row's position equals selectedPosition. Many view
 * states are set in both branches of each stage because holders are recycled across options. A tap
 * sends an OnItemClickEvent with the option, its position and its whole-number amount to the
 * CardItemListener.
 */
package com.zenvinix.mobile.podibusiness.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.makeramen.roundedimageview.RoundedImageView;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.listener.CardItemListener;
import com.zenvinix.mobile.podibusiness.model.OnItemClickEvent;
import com.zenvinix.mobile.podibusiness.model.PaymentOptions;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.util.List;
import java.util.Locale;

public class ReloadAdapter extends RecyclerView.Adapter<ReloadAdapter.ReloadViewHolder> {
    private static String TAG = ReloadAdapter.class.getSimpleName();

    private List<PaymentOptions> items;
    /**
     * Supplies the access token sent in the authorization header of each promotion image request.
     */
    private SharedPreferences preferences;

    private CardItemListener listener;
    /**
     * Position of the highlighted tile; each bound position is compared to it to pick the selected
     * or the deselected styling.
     */
    private int selectedPosition;
    /**
     * Used for colour and drawable lookups, the progress placeholder and the Glide request.
     */
    Context context;

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;

    }

    @Override
    public void onBindViewHolder(final ReloadViewHolder holder, final int position) {

        final PaymentOptions option = items.get(position);
        double price = 0.0d;
        // The stored amount is divided by 100 for display, and the int cast truncates the result.
        // For example, 12550 gives 125.5, shown as "125".
        Double v = Double.valueOf(option.getAmount());
        double aDouble = v.doubleValue();
        price = aDouble / 100;

        holder.priceTv.setText(String.valueOf((int) price));
        // Clears the previous option's image so a recycled tile shows nothing from its old item
        // before its new image is decided or loaded.
        holder.backgroundImage.setImageDrawable(null);

                // Regular options show the currency and the price at size 37. The custom entry (id
                // -1) shows the custom and value labels at size 22 and hides every badge and the
                // cash-back layout.
                if(option.getId() != -1){
                    holder.currencyTv.setText(R.string.lkr);
                    holder.priceTv.setText(String.valueOf((int) price));
                    holder.priceTv.setTextSize(37);

                    // The discount is checked before the cash-back reward, so at most one of the
                    // two badges is shown, and a discount always wins.
                    if (option.getDiscount() > 0) {
                        Log.d(TAG, "getDiscount: " + option.getDiscount());
                        double discount = option.getDiscount();
                        /**
                         * Floor Discount rate e.g. 4.7 becomes 4.0 and 5.0 stays 5.0
                         */
                        double headerStr = Math.floor(discount*100);

                        // The discount is a fraction, so 0.047 becomes 4.7 and is floored to 4.0
                        // before ValidationUtils.formatDecimal formats it between "-" and "%".
                        holder.discountAmtTv.setText("-"+ ValidationUtils.formatDecimal(headerStr+"") +"%");
                        holder.discountPctView.setVisibility(View.VISIBLE);
                        // Uses the untruncated price, so a price of 125.5 with a 0.04 discount
                        // gives 125.5 - 5.02 = "@ LKR 120.48".
                        String rewardText = "@ LKR "+String.format(Locale.ENGLISH,"%.2f",(price - discount*price));
                        holder.reloadForTv.setText(rewardText);
                        holder.reloadForView.setVisibility(View.VISIBLE);
                    } else if (option.getCashBackRewardAmount() > 0){

                        Log.d(TAG, "getCashBackRewardAmount: " + option.getCashBackRewardAmount());
                        // %.0f rounds the reward, so 12.6 shows as "Get 13 Pts". The reload-for
                        // line is hidden because it applies only to discounts.
                        String rewardText = String.format(Locale.ENGLISH, "Get %.0f Pts", option.getCashBackRewardAmount());
                        holder.discountAmtTv.setText(rewardText);
                        holder.reloadForView.setVisibility(View.GONE);
                        holder.discountPctView.setVisibility(View.VISIBLE);

                    } else {
                        // With neither a discount nor a reward, both badge views are hidden. The
                        // text is reset so a recycled tile does not keep the last option's badge.
                        holder.discountAmtTv.setText("0%");
                        holder.discountPctView.setVisibility(View.GONE);
                        holder.reloadForView.setVisibility(View.GONE);
                    }
                }else{
                    holder.currencyTv.setText(R.string.custom);
                    holder.priceTv.setText(R.string.value);
                    holder.priceTv.setTextSize(22);
                    holder.cashBackLayout.setVisibility(View.GONE);
                    holder.discountAmtTv.setText("0%");
                    holder.discountPctView.setVisibility(View.GONE);
                    holder.reloadForView.setVisibility(View.GONE);
                }

                // Cash-back option "1" shows the promotion value as a rounded LKR amount. Any
                // other option treats it as a fraction: 0.5 becomes 50.0 and shows as "50.0%".
                // When no cash-back is available, discountTv is left unchanged.
                if(option.isCashBackAvailable()){
                    double value = option.getPromotionValue();

                    if (option.getCashBackOption().equals("1")) {
                        holder.discountTv.setText("LKR " +String.format(Locale.ENGLISH,"%.0f",value));
                    } else {
                        value = value * 100;
                        String headerStr = value +"";
                        holder.discountTv.setText(headerStr+"%");
                    }
                }

                // Selected-tile styling. The discount's reload-for line is hidden again here,
                // overriding the visibility set above.
                if(selectedPosition == position){

                    if (option.getDiscount() > 0) {
                        holder.reloadForView.setVisibility(View.GONE);
                    }

                    // Even when selected, the custom entry keeps the deselected background and
                    // blue text, with no check icon and no cash-back border.
                    if(option.getId() == -1){ // custom amount
                        holder.checkedIcon.setVisibility(View.GONE);
                        holder.cashBackLayout.setVisibility(View.GONE);
                        holder.cashBackImage.setBorderWidth(0);
                        holder.itemBackground.setBackground(context.getResources().getDrawable(R.drawable.adapter_background_deselected));
                        holder.priceTv.setTextColor(context.getResources().getColor(R.color.colorTextBlue100));
                        holder.currencyTv.setTextColor(context.getResources().getColor(R.color.colorTextBlue70));

                    } else {
                        holder.priceTv.setTextColor(context.getResources().getColor(R.color.colorWhite));
                        holder.currencyTv.setTextColor(context.getResources().getColor(R.color.colorWhite70));

                        // A selected tile with no usable image URL (null, empty or the literal
                        // "null") and no cash-back gets the filled background, white text and the
                        // check icon.
                        if ((option.getImageUrl() == null || option.getImageUrl().length() <= 0 || option.getImageUrl().equals("null")) && !option.isCashBackAvailable()) {
                            holder.itemBackground.setBackground(context.getResources().getDrawable(R.drawable.adapter_background));
                            holder.checkedIcon.setVisibility(View.VISIBLE);
                            holder.backgroundImage.setVisibility(View.GONE);

                            holder.backgroundImage.setBackground(null);
                        } else {
                            // A tile with an image or cash-back is not filled when selected. It
                            // keeps the deselected background and blue text and is marked instead
                            // by a 10-pixel green border on the cash-back image and/or the
                            // promotion image.
                            holder.priceTv.setTextColor(context.getResources().getColor(R.color.colorTextBlue100));
                            holder.currencyTv.setTextColor(context.getResources().getColor(R.color.colorTextBlue70));
                            holder.itemBackground.setBackground(context.getResources().getDrawable(R.drawable.adapter_background_deselected));
                            holder.checkedIcon.setVisibility(View.GONE);

                            if (option.isCashBackAvailable()) {
                                holder.cashBackLayout.setVisibility(View.VISIBLE);
                                holder.cashBackImage.setBorderWidth(10);
                                holder.cashBackImage.setBorderColor(context.getResources().getColor(R.color.colorGreen70));
                            } else {
                                holder.cashBackLayout.setVisibility(View.GONE);
                                holder.cashBackImage.setBorderWidth(0);
                            }

                            if(option.getImageUrl() != null && option.getImageUrl().length() > 0 && !option.getImageUrl().equals("null")){
                                holder.backgroundImage.setVisibility(View.VISIBLE);
                                holder.backgroundImage.setBorderWidth(10);
                                holder.backgroundImage.setBorderColor(context.getResources().getColor(R.color.colorGreen70));

                                // The image path is BASE_URL, then GET_PROFILE_IMAGE, then the
                                // option's image URL. The stored access token goes in the
                                // authorization header, and an absent token falls back to the
                                // default value.
                                String promoImageLocation = PaymasterConstants.BASE_URL+PaymasterConstants.GET_PROFILE_IMAGE + option.getImageUrl();
                                //Pass headers
                                LazyHeaders headers = new LazyHeaders.Builder().addHeader(PaymasterConstants.AUTHORIZATION,preferences.getString(PaymasterConstants.ACCESS_TOKEN,"")).build();
                                //Pass url and headers
                                GlideUrl imageUrl = new GlideUrl(promoImageLocation, headers);

                                // A spinning progress drawable stands in as the placeholder until
                                // Glide finishes loading the image.
                                CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
                                circularProgressDrawable.setStrokeWidth(8f);
                                circularProgressDrawable.setCenterRadius(10f);
                                circularProgressDrawable.start();
                                //Glide
                                Glide.with(context)
                                        .load(imageUrl)
                                        .apply(new RequestOptions().placeholder(circularProgressDrawable))
                                        .into(holder.backgroundImage);

                            }
                        }
                    }
                    // setElevation exists only from API 21. The selected tile is raised to 8 and
                    // all others are set to 0, so a recycled tile never stays raised.
                    if (Build.VERSION.SDK_INT >= 21) {
                        holder.itemLayout.setElevation(8);
                    }

                }else{
                    // Deselected styling: no check icon, the deselected background and blue text
                    // for every option.
                    holder.checkedIcon.setVisibility(View.GONE);
                    holder.itemBackground.setBackground(context.getResources().getDrawable(R.drawable.adapter_background_deselected));
                    holder.priceTv.setTextColor(context.getResources().getColor(R.color.colorTextBlue100));
                    holder.currencyTv.setTextColor(context.getResources().getColor(R.color.colorTextBlue70));

                    if(option.getImageUrl() != null && option.getImageUrl().length() > 0 && !option.getImageUrl().equals("null")){
                        // The cash-back layout is hidden here but set again just below from
                        // isCashBackAvailable, and that later call is the one that takes effect.
                        holder.cashBackLayout.setVisibility(View.GONE);
                        holder.backgroundImage.setVisibility(View.VISIBLE);
                        // The border width is reset to 0 so an image reused from a selected tile
                        // loses its green border.
                        holder.backgroundImage.setBorderWidth(0);

                        String promoImageLocation = PaymasterConstants.BASE_URL+PaymasterConstants.GET_PROFILE_IMAGE + option.getImageUrl();
                        //Pass headers
                        LazyHeaders headers = new LazyHeaders.Builder().addHeader(PaymasterConstants.AUTHORIZATION,preferences.getString(PaymasterConstants.ACCESS_TOKEN,"")).build();
                        //Pass url and headers
                        GlideUrl imageUrl = new GlideUrl(promoImageLocation, headers);

                        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
                        circularProgressDrawable.setStrokeWidth(8f);
                        circularProgressDrawable.setCenterRadius(10f);
                        circularProgressDrawable.start();
                        //Glide
                        Glide.with(context)
                                .load(imageUrl)
                                .apply(new RequestOptions().placeholder(circularProgressDrawable))
                                .into(holder.backgroundImage);

                    } else{
                        holder.backgroundImage.setVisibility(View.GONE);
                        holder.backgroundImage.setBackground(null);
                    }

                    if(option.isCashBackAvailable()){
                        holder.cashBackLayout.setVisibility(View.VISIBLE);
                    } else{
                        holder.cashBackLayout.setVisibility(View.GONE);
                    }

                    // Clears the selected green border that a recycled holder may still carry on
                    // its cash-back image.
                    holder.cashBackImage.setBorderWidth(0);

                    if (Build.VERSION.SDK_INT >= 21) {
                        holder.itemLayout.setElevation(0);
                    }

                }

        // The amount is recomputed with the same divide-and-truncate step as the price text, so
        // 12550 is sent as "125". The custom entry also sends its getAmount value this way.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnItemClickEvent itemClickEvent = new OnItemClickEvent();
                    itemClickEvent.setViewId(R.id.item_background);
                    itemClickEvent.setItem(option);
                    itemClickEvent.setPosition(position);
                    double val = 0.0d;
                    val = Double.valueOf(option.getAmount()) / 100;
                    itemClickEvent.setAmount(String.valueOf((int) val));
                    listener.onItemClick(itemClickEvent);
                }
            });

        }

    @Override
    public ReloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_reload, parent, false);
        return new ReloadViewHolder(mView);
    }

    public class ReloadViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private TextView priceTv;
        private TextView currencyTv;
        private RelativeLayout itemLayout,itemBackground,reloadForView;
        private AppCompatImageView checkedIcon;
        private RoundedImageView backgroundImage,cashBackImage;
        private RelativeLayout cashBackLayout;
        private TextView discountTv,discountAmtTv,reloadForTv;
        private LinearLayout discountPctView;


        /**
         * Looks up every view the bind styles, once for each inflated tile.
         */
        public ReloadViewHolder(View itemView) {
            super(itemView);

            currencyTv = itemView.findViewById(R.id.currency_tv);
            priceTv = itemView.findViewById(R.id.priceTv);
            itemLayout = itemView.findViewById(R.id.reloadAdapterRl);
            checkedIcon = itemView.findViewById(R.id.checkedItemCiv);
            itemBackground = itemView.findViewById(R.id.view_bg);
            backgroundImage = itemView.findViewById(R.id.background_image_iv);
            cashBackImage = itemView.findViewById(R.id.cash_back_iv);
            cashBackLayout = itemView.findViewById(R.id.cash_back_rl);
            discountTv = itemView.findViewById(R.id.discountTv);
            discountPctView = itemView.findViewById(R.id.discount_pct_view);
            discountAmtTv = itemView.findViewById(R.id.discount_amt);
            reloadForView = itemView.findViewById(R.id.reload_for_view);
            reloadForTv = itemView.findViewById(R.id.reload_for_tv);

        }

        @Override
        public void onClick(View v) {

        }
    }

}
