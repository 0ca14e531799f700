/*
 * Lists a merchant's bank accounts straight from the JSONArray given to the constructor, one
 * merchant_bank_item row per element. Each element must be an object with string fields bankName,
 * accountName and accountNumber. onBindViewHolder reads all three before setting any text. If one
 * of them is missing, the JSONException is printed and the row keeps what a recycled holder showed
 * before.
 */
package com.zenvinix.mobile.podibusiness.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.podibusiness.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BankAccountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = BankAccountAdapter.class.getSimpleName();
    /**
     * The same array the caller passed; there is no setter, so the caller changes that array and
     * notifies RecyclerView itself.
     */
    private JSONArray items;

    public BankAccountAdapter(Context context, JSONArray items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // Throws if the constructor was given a null array.
        return items.length();
    }

    @Override
    public long getItemId(int position) {
        // Returns RecyclerView's default id, so the adapter has no stable ids.
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        try {
            // The cast holds because onCreateViewHolder always builds a BankAccountViewHolder.
            BankAccountViewHolder viewHolder = (BankAccountViewHolder) holder;
            JSONObject item = items.getJSONObject(position);

            // getString throws JSONException when the key is absent, which skips every setText
            // below.
            String bankName = item.getString("bankName");
            String accountName = item.getString("accountName");
            String accountNumber = item.getString("accountNumber");

            viewHolder.bankNameText.setText(bankName);
            viewHolder.accountNameText.setText(accountName);
            viewHolder.accountNumberText.setText(accountNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @NonNull
    @Override
    public BankAccountViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.merchant_bank_item, parent, false);
        return new BankAccountViewHolder(itemView);
    }

    public class BankAccountViewHolder extends RecyclerView.ViewHolder {

        private TextView accountNameText, accountNumberText, bankNameText;

        /**
         * The three TextViews come from merchant_bank_item and are looked up once per holder.
         */
        public BankAccountViewHolder(@NonNull View itemView) {
            super(itemView);
            accountNameText = itemView.findViewById(R.id.acc_name_tv);
            accountNumberText = itemView.findViewById(R.id.acc_number_tv);
            bankNameText = itemView.findViewById(R.id.bank_name_tv);
        }
    }
}
