/*
 * Binds preset reload amounts and one custom-value option as selectable cards in a RecyclerView.
 * The caller supplies the list through setItems, a listener through setListener and the
 * highlighted index through the constructor or setSelectedPosition; onBindViewHolder reads
 * selectedPosition to choose between selected and unselected styling. Amounts arrive as strings in
 * hundredths and are shown as whole rupees, with discount, cashback and a promotional image
 * layered onto each card. Images load through Glide with an Authorization header taken from the
 * stored access token. A card tap is reported to the listener as an OnItemClickEvent carrying the
 * item, its position and its whole-unit amount.
 */
package com.zenvinix.mobile.podibusiness.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.zenvinix.mobile.podibusiness.PayMasterApplication;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.listener.CardItemListener;
import com.zenvinix.mobile.podibusiness.model.OnItemClickEvent;
import com.zenvinix.mobile.podibusiness.model.PaymentOptions;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;
import com.zenvinix.mobile.podibusiness.util.ValidationUtils;

import java.util.List;
import java.util.Locale;

public class ReloadOptionAdapter extends RecyclerView.Adapter<ReloadOptionAdapter.ReloadViewHolder> {

    private static String TAG = ReloadOptionAdapter.class.getSimpleName();

    Context context;
    /**
     * Index of the highlighted card; 0 by default, and a value outside the list highlights
     * nothing.
     */
    private int selectedPosition = 0;
    private List<PaymentOptions> items;
    private CardItemListener listener;

    /**
     * Shared preferences read at bind time for the access token sent with image requests.
     */
    private SharedPreferences prefs;

    public ReloadOptionAdapter(Context context, int selectedPosition) {
        this.context = context;
        this.selectedPosition = selectedPosition;
        prefs = PayMasterApplication.getInstance().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
    }

    /**
     * The cast is unchecked: the argument must be a List of PaymentOptions, or the mismatch
     * surfaces only when a row is bound. No change notification is sent here.
     */
    public void setItems(Object items) {
        this.items = (List<PaymentOptions>) items;
    }

    public void setListener(CardItemListener listener) {
        this.listener = listener;
    }

    /**
     * Only stores the index; the caller must trigger a rebind such as notifyDataSetChanged for the
     * highlight to move.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getItemCount() {
        // Returns 0 until setItems has supplied a list, so binding never runs before items exist.
        return items != null ? items.size() : 0;
    }

    @Override
    public ReloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_add_more_reload, parent, false);
        return new ReloadViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ReloadViewHolder holder, final int position) {
        final PaymentOptions item = items.get(position);

        // amounts are scaled by 100
        double value = Double.valueOf(item.getAmount());
        // The cast to int truncates, e.g. amount "12345" gives 123.45 and shows "123".
        value = value / 100;
        holder.priceText.setText(String.valueOf((int) value));
        // Clears any image left from a recycled card before this item decides whether to load its
        // own.
        holder.backgroundImage.setImageDrawable(null);

        // -1 marks the custom value option
        if (item.getId() != -1) {
            holder.currencyText.setText(R.string.lkr);
            holder.priceText.setText(String.valueOf((int) (Double.valueOf(item.getAmount()) / 100)));
            holder.priceText.setTextSize(37);
            // A positive discount is applied as a fraction of the amount: amount "10000" with
            // discount 0.05 gives value 100 and a net price of "@ LKR 95.00"; the percentage label
            // comes from ValidationUtils.
            if (item.getDiscount() > 0) {
                double discount = item.getDiscount();
                double discountPercent = ValidationUtils.toWholePercent(discount);
                holder.discountAmountText.setText("-" + ValidationUtils.formatNumber(discountPercent + "") + "%");
                holder.reloadForText.setText("@ LKR " + String.format(Locale.ENGLISH, "%.2f", value - discount * value));
                holder.reloadForLayout.setVisibility(View.VISIBLE);
            } else if (item.getCashBackRewardAmount() > 0) {
                holder.discountAmountText.setText(String.format(Locale.ENGLISH, "Get %.0f Pts", item.getCashBackRewardAmount()));
                holder.reloadForLayout.setVisibility(View.GONE);
            } else {
                holder.discountAmountText.setText("0%");
                holder.reloadForLayout.setVisibility(View.GONE);
            }
        } else {
            // The custom card shows label text in place of currency and price, uses a smaller font
            // and hides both the cashback and the net-price areas.
            holder.currencyText.setText(R.string.custom);
            holder.priceText.setText(R.string.value);
            holder.priceText.setTextSize(22);
            holder.cashBackLayout.setVisibility(View.GONE);
            holder.reloadForLayout.setVisibility(View.GONE);
            holder.discountAmountText.setText("0%");
        }

        // Cashback option "1" is a fixed amount shown as whole rupees, e.g. 50.0 gives "LKR 50";
        // any other option treats the value as a fraction, e.g. 0.5 gives "50.0%". The label is
        // left unchanged when no cashback is available.
        if (item.isCashBackAvailable()) {
            double cashBackTemp = item.getPromotionValue();
            if (item.getCashBackOption().equals("1")) {
                holder.discountText.setText("LKR " + String.format(Locale.ENGLISH, "%.0f", cashBackTemp));
            } else {
                String temp = (cashBackTemp * 100) + "";
                holder.discountText.setText(temp + "%");
            }
        }

        // The selected card hides the net-price row even when a discount exists.
        if (selectedPosition == position) {
            if (item.getDiscount() > 0) {
                holder.reloadForLayout.setVisibility(View.GONE);
            }
            if (item.getId() != -1) {
                holder.priceText.setTextColor(context.getResources().getColor(R.color.colorWhite));
                holder.currencyText.setTextColor(context.getResources().getColor(R.color.colorWhite70));

                // An image URL counts as present only when it is non-null, non-empty and not the
                // literal text "null". Selected cards with an image or cashback keep the light
                // background and blue text, and mark selection with green borders instead of the
                // check icon.
                if ((item.getImageUrl() != null && item.getImageUrl().length() > 0 && !item.getImageUrl().equals("null")) || item.isCashBackAvailable()) {
                    holder.priceText.setTextColor(context.getResources().getColor(R.color.colorTextBlue100));
                    holder.currencyText.setTextColor(context.getResources().getColor(R.color.colorTextBlue70));
                    holder.background.setBackground(context.getResources().getDrawable(R.drawable.adapter_background_deselected));
                    holder.checkedIcon.setVisibility(View.GONE);
                    if (item.isCashBackAvailable()) {
                        holder.cashBackLayout.setVisibility(View.VISIBLE);
                        holder.cashBackImage.setBorderWidth(10f);
                        holder.cashBackImage.setBorderColor(context.getResources().getColor(R.color.colorGreen70));
                    } else {
                        holder.cashBackLayout.setVisibility(View.GONE);
                        holder.cashBackImage.setBorderWidth(0f);
                    }
                    if (item.getImageUrl() != null && item.getImageUrl().length() > 0 && !item.getImageUrl().equals("null")) {

                        holder.backgroundImage.setVisibility(View.VISIBLE);

                        holder.backgroundImage.setBorderWidth(10f);
                        holder.backgroundImage.setBorderColor(context.getResources().getColor(R.color.colorGreen70));

                        // The image path is appended to the base URL and profile-image endpoint; a
                        // missing token sends an empty Authorization header, and a spinning
                        // progress drawable shows until Glide delivers the image.
                        String url = PaymasterConstants.BASE_URL + PaymasterConstants.GET_PROFILE_IMAGE + item.getImageUrl();
                        LazyHeaders.Builder headersBuilder = new LazyHeaders.Builder();
                        headersBuilder.addHeader(PaymasterConstants.AUTHORIZATION, prefs.getString(PaymasterConstants.ACCESS_TOKEN, ""));
                        LazyHeaders headers = headersBuilder.build();

                        GlideUrl imgUrl = new GlideUrl(url, headers);

                        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
                        circularProgressDrawable.setStrokeWidth(8f);
                        circularProgressDrawable.setCenterRadius(10f);
                        circularProgressDrawable.start();

                        Glide.with(context)
                                .load(imgUrl)
                                .apply(new RequestOptions().placeholder(circularProgressDrawable))
                                .into(holder.backgroundImage);

                    } else {
                        // Clearing cancels any Glide load still aimed at this recycled view, so
                        // another card's image cannot arrive after it is hidden.
                        Glide.with(context).clear(holder.backgroundImage);
                        holder.backgroundImage.setVisibility(View.GONE);
                        holder.backgroundImage.setBorderWidth(0f);
                    }
                } else {
                    // A selected plain card uses the filled background with white text and the
                    // check icon, and hides the image and cashback areas.
                    holder.background.setBackground(context.getResources().getDrawable(R.drawable.adapter_background));
                    holder.checkedIcon.setVisibility(View.VISIBLE);
                    holder.cashBackLayout.setVisibility(View.GONE);
                    holder.backgroundImage.setVisibility(View.GONE);
                    holder.backgroundImage.setBackground(null);
                }
            } else {
                // The custom card never shows the check icon, even when selected, and keeps the
                // unselected colours.
                holder.checkedIcon.setVisibility(View.GONE);
                holder.cashBackLayout.setVisibility(View.GONE);
                holder.cashBackImage.setBorderWidth(0f);
                holder.background.setBackground(context.getResources().getDrawable(R.drawable.adapter_background_deselected));
                holder.priceText.setTextColor(context.getResources().getColor(R.color.colorTextBlue100));
                holder.currencyText.setTextColor(context.getResources().getColor(R.color.colorTextBlue70));
            }

            // Elevation lifts the selected card; setElevation exists only from API 21, so older
            // devices get no shadow.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.container.setElevation(8f);
            }

        } else {
            // Unselected cards always use the light background and blue text; an image, when
            // present, loads without a border.
            holder.checkedIcon.setVisibility(View.GONE);
            holder.background.setBackground(context.getResources().getDrawable(R.drawable.adapter_background_deselected));
            holder.priceText.setTextColor(context.getResources().getColor(R.color.colorTextBlue100));
            holder.currencyText.setTextColor(context.getResources().getColor(R.color.colorTextBlue70));

            if (item.getImageUrl() != null && item.getImageUrl().length() > 0 && !item.getImageUrl().equals("null")) {

                holder.cashBackLayout.setVisibility(View.GONE);
                holder.backgroundImage.setVisibility(View.VISIBLE);

                holder.backgroundImage.setBorderWidth(0f);

                String url = PaymasterConstants.BASE_URL + PaymasterConstants.GET_PROFILE_IMAGE + item.getImageUrl();
                LazyHeaders.Builder headersBuilder = new LazyHeaders.Builder();
                headersBuilder.addHeader(PaymasterConstants.AUTHORIZATION, prefs.getString(PaymasterConstants.ACCESS_TOKEN, ""));
                LazyHeaders headers = headersBuilder.build();

                GlideUrl imgUrl = new GlideUrl(url, headers);

                CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
                circularProgressDrawable.setStrokeWidth(8f);
                circularProgressDrawable.setCenterRadius(10f);
                circularProgressDrawable.start();

                Glide.with(context)
                        .load(imgUrl)
                        .apply(new RequestOptions().placeholder(circularProgressDrawable))
                        .into(holder.backgroundImage);

            } else {

                holder.backgroundImage.setVisibility(View.GONE);
                holder.backgroundImage.setBackground(null);

            }
            // This overrides the hide above, so an unselected card with cashback shows the
            // cashback badge alongside its image.
            holder.cashBackLayout.setVisibility(item.isCashBackAvailable() ? View.VISIBLE : View.GONE);
            holder.cashBackImage.setBorderWidth(0f);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.container.setElevation(0f);
            }
        }

        // Requires setListener to have been called before any tap. The event carries the position
        // captured at this bind and the amount truncated to whole units, e.g. "12345" becomes
        // "123".
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnItemClickEvent event = new OnItemClickEvent();
                event.setViewId(R.id.item_background);
                event.setItem(item);
                event.setPosition(position);
                event.setAmount(String.valueOf((int) (Double.valueOf(item.getAmount()) / 100)));
                listener.onItemClick(event);
            }
        });
    }

    /**
     * Holds views looked up once from adapter_add_more_reload, so each bind only updates them.
     */
    public class ReloadViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView currencyText;
        private TextView priceText;
        private RelativeLayout container;
        private AppCompatImageView checkedIcon;
        private RelativeLayout background;
        private RoundedImageView backgroundImage;
        private RelativeLayout cashBackLayout;
        private RoundedImageView cashBackImage;
        private TextView discountText;
        private TextView discountAmountText;
        private TextView reloadForText;
        private RelativeLayout reloadForLayout;

        public ReloadViewHolder(View itemView) {
            super(itemView);

            currencyText = itemView.findViewById(R.id.currency_tv);
            priceText = itemView.findViewById(R.id.priceTv);
            container = itemView.findViewById(R.id.reloadAdapterRl);
            checkedIcon = itemView.findViewById(R.id.checkedItemCiv);
            background = itemView.findViewById(R.id.view_bg);
            backgroundImage = itemView.findViewById(R.id.background_image_iv);
            cashBackImage = itemView.findViewById(R.id.cash_back_iv);
            cashBackLayout = itemView.findViewById(R.id.cash_back_rl);
            discountText = itemView.findViewById(R.id.discountTv);
            discountAmountText = itemView.findViewById(R.id.discount_amt);
            reloadForLayout = itemView.findViewById(R.id.reload_for_view);
            reloadForText = itemView.findViewById(R.id.reload_for_tv);
        }

        @Override
        public void onClick(View v) {
        }
    }
}
