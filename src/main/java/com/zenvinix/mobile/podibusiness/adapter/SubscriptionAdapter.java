/*
 * Lists merchant subscription plans as radio rows showing the plan name and a monthly amount. The
 * list reference passed to the constructor or to updateItems is used directly, so it must not be
 * null. Taps on either the radio button or the amount text report the plan to
 * SubscriptionSelectListener. The checked state comes from each plan's isSubscribed flag, so the
 * caller changes the selection by updating items and calling updateItems.
 */
package com.zenvinix.mobile.podibusiness.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.model.MerchantSubscription;

import java.util.List;

public class SubscriptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = SubscriptionAdapter.class.getSimpleName();
    private List<MerchantSubscription> items;
    private Context context;
    private SubscriptionSelectListener listener;

    /**
     * Supply the set of items that this adapter controls
     * @param items the set of items that this adapter contains
     */
    public SubscriptionAdapter(Context context, List<MerchantSubscription> items) {
        this.context = context;
        // Stores the caller's list itself, not a copy, so later changes to that list affect this
        // adapter once it is refreshed.
        this.items = items;
    }

    /**
     * Set the listener for this adapter to handle item clicks
     * @param listener Handler for item clicks
     */
    public void setListener(SubscriptionSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Throws if items is null; there is no empty-list fallback here.
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Delegates to the base class, so items have no stable ids.
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        // This cast holds because onCreateViewHolder only ever creates SubscriptionViewHolder,
        // whatever the view type.
        final SubscriptionAdapter.SubscriptionViewHolder viewHolder = (SubscriptionAdapter.SubscriptionViewHolder) holder;
        final MerchantSubscription item = items.get(pos);

        viewHolder.radioButton.setText(item.getName());

        // e.g. an amount of 2500.0 produces the lkr string, then " 2500", a space, and the
        // per_month string. Decimals are rounded away.
        viewHolder.amountText.setText(context.getResources().getString(R.string.lkr) + String.format(" %.0f", item.getSubscriptionAmount()) + " " + context.getResources().getString(R.string.per_month));
        // Both branches set the checked state, so a recycled row never keeps a previous plan's
        // check mark.
        if (item.isSubscribed()) {
            viewHolder.radioButton.setChecked(true);
        } else {
            viewHolder.radioButton.setChecked(false);
        }
        // The radio button and the amount text share the same action, so either one selects the
        // plan. setListener must be called before the first tap, or the call throws.
        viewHolder.radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSelect(item);
            }
        });
        viewHolder.amountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSelect(item);
            }
        });
    }

    // Inflate the list item layout
    @Override
    public SubscriptionViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_merchant_subscription, parent, false);
        return new SubscriptionViewHolder(view);
    }

    public class SubscriptionViewHolder extends RecyclerView.ViewHolder {
        private RadioButton radioButton;
        private CustomFontTextView amountText;

        public SubscriptionViewHolder(View view) {
            super(view);
            radioButton = (RadioButton) view.findViewById(R.id.rbItem);
            amountText = (CustomFontTextView) view.findViewById(R.id.tvAmount);
        }

    }

    /**
     * Refresh all views in this adapter
     *
     * @param items list of {@code MerchantSubscription}
     */
    public void updateItems(List<MerchantSubscription> items) {
        // Replaces the list reference and rebinds every row, which is how checked states change
        // after a selection.
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Interface for handling user input from adapter
     */
    public interface SubscriptionSelectListener {
        void onSelect(MerchantSubscription item);
    }
}
