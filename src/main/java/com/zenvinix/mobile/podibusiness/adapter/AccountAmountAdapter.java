/*
 * Shows a list of account name and amount rows, with edit and remove buttons reporting back
 * through AccountActionListener. Items are appended from an untyped object by addItems and read
 * back in onBindViewHolder, which formats each item's code as a whole-number amount. Both methods
 * catch every exception, so bad input is logged and skipped rather than crashing the list.
 */
package com.zenvinix.mobile.podibusiness.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.podibusiness.PayMasterApplication;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.model.CatalogItem;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.util.ArrayList;

public class AccountAmountAdapter extends RecyclerView.Adapter<AccountAmountAdapter.AccountViewHolder> {

    private static String TAG = AccountAmountAdapter.class.getSimpleName();

    Context context;
    private AccountActionListener listener;

    /**
     * Holds its own copies of the element references. addItems copies entries in one by one
     * instead of keeping the caller's list.
     */
    private ArrayList<CatalogItem> items;

    public AccountAmountAdapter(Context context) {
        this.context = context;
        PayMasterApplication.getInstance().getSharedPreferences(
                PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        items = new ArrayList<>();
    }

    // Inflate the list item layout
    @Override
    public AccountViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_account_and_amount, parent, false);
        return new AccountViewHolder(view);
    }


    /**
     * The argument must be an ArrayList of CatalogItem. Anything else throws ClassCastException,
     * which is caught and printed, so nothing is added. Appends to the existing items and does not
     * notify the adapter, so the caller must refresh the view.
     */
    public void addItems(final Object itemArray) {
        try {
            ArrayList<CatalogItem> itemArray2 = (ArrayList<CatalogItem>) itemArray;
            for (int i = 0; i < itemArray2.size(); i++) {
                items.add(itemArray2.get(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setListener(AccountActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Returns 0 when the list is null rather than throwing.
        return items != null ? items.size() : 0;
    }

    public void clearItems() {
        // Swaps in a new empty list instead of clearing the old one. Like addItems, it leaves
        // notifying the adapter to the caller.
        items = new ArrayList<>();
    }

    @Override
    public void onBindViewHolder(AccountViewHolder holder, int pos) {
        try {
            final CatalogItem item = items.get(pos);

            final String title = item.getName();
            // The item's code is parsed as a number and rounded to no decimals, e.g. "1500.75"
            // becomes "1501". A code that is not numeric throws NumberFormatException, which the
            // catch below absorbs, leaving the recycled row's earlier text in place.
            final String amount = String.format("%.0f", Double.parseDouble(item.getCode()));

            holder.accountText.setText(title);
            holder.amountText.setText(context.getResources().getString(R.string.lkr) + " " + amount);

            // The edit button is always hidden, so its click handler only runs if the button is
            // made visible elsewhere.
            holder.editButton.setVisibility(View.GONE);
            holder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    listener.onEdit(item, pos);
                }
            });

            // The remove button appears only when more than one row exists, so the last remaining
            // entry can never be removed from this list. The else branch hides it again on
            // recycled holders.
            if (items.size() > 1) {
                holder.removeButton.setVisibility(View.VISIBLE);
                holder.removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Passes the item and the position captured when this row was bound. The
                        // listener must be set before a click, or this call throws.
                        listener.onRemove(item, pos);
                    }
                });

            } else {
                holder.removeButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public class AccountViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


        private TextView accountText;
        private TextView amountText;
        private AppCompatImageView editButton;
        private AppCompatImageView removeButton;

        public AccountViewHolder(View v) {
            super(v);
            accountText = (TextView) v.findViewById(R.id.tvAccountNumber);
            amountText = (TextView) v.findViewById(R.id.tvAmount);
            editButton = (AppCompatImageView) v.findViewById(R.id.ivEdit);
            removeButton = (AppCompatImageView) v.findViewById(R.id.ivRemove);
        }

        @Override
        public void onClick(View v) {

        }
    }


    public interface AccountActionListener {
        void onEdit(CatalogItem item, int position);

        void onRemove(CatalogItem item, int position);
    }


}
