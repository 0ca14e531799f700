/*
 * Turns each OrderItem into a single sentence in one text view. onBindViewHolder reads the name,
 * price and quantity, then builds an amount string and a count phrase from string resources
 * through the stored context. It then joins them. setItems replaces the list and redraws all rows;
 * otherwise the list is shared with the caller.
 */
package com.zenvinix.mobile.podibusiness.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.model.OrderItem;

import java.util.List;
import java.util.Locale;

/**
 * Shows one line of text per OrderItem: the name, then the R.string.lkr prefix followed by the
 * price, then a payment-count phrase.
 */
public class MerchantHistoryItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = MerchantHistoryItemAdapter.class.getSimpleName();
    /**
     * Needed only to read string resources while binding.
     */
    private Context context;


    /**
     * Must not be null, because getItemCount calls size on it.
     */
    private List<OrderItem> items;

    public MerchantHistoryItemAdapter(Context context, List<OrderItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int holderPosition) {
        // The cast holds because onCreateViewHolder always returns a MerchantHistoryViewHolder.
        MerchantHistoryViewHolder viewHolder = (MerchantHistoryViewHolder) holder;
        final OrderItem item = items.get(holderPosition);

        // For example, an item named Tea priced 250 with quantity 2 gives Tea, then the lkr text
        // with 250.00, then the payments_default phrase formatted with 2.
        String name = item.getName();
        double sales = item.getPrice();
        int count = item.getQuantity();

        // Writes every bound row to the debug log, including the item name, price and quantity.
        Log.d(TAG, "name: " + name + " sales: " + sales + " count: " +count);

        // Locale.ENGLISH keeps '.' as the decimal point whatever the device locale. For example, a
        // price of 1500.5 gives "1500.50" after the R.string.lkr text.
        String amount = context.getResources().getString(R.string.lkr) + String.format(Locale.ENGLISH,"%.2f", sales);

        String payment = null;
        // A count of 0 or above 1 uses payments_default. Exactly 1, or any negative count, uses
        // payment_default. Both strings are formatted with the count.
        if (count == 0) {
            // Unlike the amount, these phrases are formatted with the default locale rather than
            // Locale.ENGLISH.
            payment = String.format(context.getResources().getString(R.string.payments_default), count);
        } else if (count > 1) {
            payment = String.format(context.getResources().getString(R.string.payments_default), count);
        } else {
            payment = String.format(context.getResources().getString(R.string.payment_default), count);
        }
        // Joins the name, amount and payment phrase with single spaces.
        viewHolder.telcoText.setText(item.getName() + " " + amount + " " + payment);

        bindExtraInfo(viewHolder, item);
    }

    private void bindExtraInfo(MerchantHistoryViewHolder holder, OrderItem item) {

    }

    @Override
    public MerchantHistoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_merchant_history_detailed_info_item, viewGroup, false);
        MerchantHistoryViewHolder viewHolder = new MerchantHistoryViewHolder(v);
        return viewHolder;
    }

    /**
     * Replaces the list reference and redraws every row.
     */
    public void setItems(List<OrderItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public class MerchantHistoryViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout headerBackground;
        private CustomFontTextView telcoText;

        public MerchantHistoryViewHolder(View v) {
            super(v);
            headerBackground = (LinearLayout) v.findViewById(R.id.llHeaderBackground);
            // The cast requires R.id.telco to be a CustomFontTextView in the row layout.
            telcoText = (CustomFontTextView) v.findViewById(R.id.telco);
        }
    }
}
