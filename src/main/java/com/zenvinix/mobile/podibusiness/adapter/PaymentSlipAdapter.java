/*
 * Shows payment slip images, one per path string. Each image is loaded through Glide from a URL
 * built from the path, and the stored access token goes with the request as an authorization
 * header. While an image loads, a spinning CircularProgressDrawable serves as the placeholder. The
 * path list comes from the constructor or setItems, and setItems notifies RecyclerView.
 */
package com.zenvinix.mobile.podibusiness.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.util.List;

public class PaymentSlipAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = PaymentSlipAdapter.class.getSimpleName();
    /**
     * Image paths, held by reference; each one is appended to the image endpoint.
     */
    private List<String> items;
    private Context context;

    public interface PaymentSlipListener {
    }

    public PaymentSlipAdapter(Context context, List<String> items, PaymentSlipListener listener) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // Throws if the list is null.
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Default RecyclerView id; the adapter has no stable ids.
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder always builds a PaymentSlipViewHolder.
        PaymentSlipViewHolder viewHolder = (PaymentSlipViewHolder)holder;
        String imagePath = items.get(position);

        //download image
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        // The parts are joined with nothing added between them. A path "slip1.png" gives BASE_URL
        // + GET_PROFILE_IMAGE + "slip1.png".
        String img_url = PaymasterConstants.BASE_URL + PaymasterConstants.GET_PROFILE_IMAGE + imagePath;
        // The header named by AUTHORIZATION carries the ACCESS_TOKEN value exactly as it was
        // stored.
        LazyHeaders glideAuthenticatedUrl = new LazyHeaders.Builder()
                .addHeader(PaymasterConstants.AUTHORIZATION, prefs.getString(PaymasterConstants.ACCESS_TOKEN, ""))
                .build();
        GlideUrl profile_image_url = new GlideUrl(img_url, glideAuthenticatedUrl);
        // A new drawable is made on each bind and started so it spins until Glide replaces it.
        CircularProgressDrawable progressDrawable = new CircularProgressDrawable(context);
        progressDrawable.setStrokeWidth(8f);
        progressDrawable.setCenterRadius(10f);
        progressDrawable.start();

        // Glide ties the request to the context's lifecycle. Loading into a recycled ImageView
        // cancels the request left from that view's earlier bind.
        Glide.with(context)
                .load(profile_image_url)
                .apply(new RequestOptions().placeholder(progressDrawable))
                .into(viewHolder.slipImage);
    }

    @NonNull
    @Override
    public PaymentSlipViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_payment_slip_image, parent, false);
        return new PaymentSlipViewHolder(itemView);
    }

    public void setItems(List<String> items) {
        this.items = items;
        // Replaces the reference and redraws every row.
        notifyDataSetChanged();
    }

    public class PaymentSlipViewHolder extends RecyclerView.ViewHolder {
        AppCompatImageView slipImage;

        public PaymentSlipViewHolder(@NonNull View itemView) {
            super(itemView);
            // The ImageView comes from item_payment_slip_image and is looked up once per holder.
            slipImage = itemView.findViewById(R.id.imageView);
        }
    }
}
