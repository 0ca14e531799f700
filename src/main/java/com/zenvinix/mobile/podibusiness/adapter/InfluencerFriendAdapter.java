/*
 * Binds each Friend to a row of two text views: the phone number as given, and the score converted
 * to rupees through CurrencyFormatter. The list reference is shared with the caller. appendItems
 * grows it in place and notifies, while setItems swaps it without notifying.
 */
package com.zenvinix.mobile.podibusiness.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.model.AppLogger;
import com.zenvinix.mobile.podibusiness.model.Friend;
import com.zenvinix.mobile.podibusiness.util.CurrencyFormatter;

import java.util.List;

/**
 * Lists friends with their phone number and score. The adapter keeps the caller's list object
 * itself, so outside changes show up only after a notify call.
 */
public class InfluencerFriendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private static final String TAG = AppLogger.class.getSimpleName();
    /**
     * Must not be null, because getItemCount calls size on it directly.
     */
    private List<Friend> items;

    public class FriendViewHolder extends RecyclerView.ViewHolder {
        TextView phoneNumberView;
        TextView scoreView;

        public FriendViewHolder(View view) {
            super(view);
            // Both ids must exist in item_friend, or binding fails on a null view.
            phoneNumberView = (TextView) view.findViewById(R.id.phonenumber_tv);
            scoreView = (TextView) view.findViewById(R.id.txtScore);
        }
    }

    /**
     * The context argument is not stored. Rows are inflated from the parent's context instead.
     */
    public InfluencerFriendAdapter(Context context, List<Friend> items) {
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
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Friend item = items.get(position);

        // This cast holds only because onCreateViewHolder always returns a FriendViewHolder.
        FriendViewHolder viewHolder = (FriendViewHolder) holder;

        viewHolder.phoneNumberView.setText(item.getPhoneNumber());
        // Score is held in hundredths: a score of 12345 becomes 123.45 and shows as "Rs " plus the
        // formatted 123.45.
        double score = Double.valueOf(item.getScore()) / 100.0;
        // A new formatter is built for every bound row.
        CurrencyFormatter formatter = new CurrencyFormatter();
        viewHolder.scoreView.setText("Rs " + formatter.format(score));
    }

    public void appendItems(List<Friend> newItems) {
        // Adds to the caller's list in place, so that list must be modifiable. Every row is then
        // redrawn, not just the new ones.
        items.addAll(newItems);
        this.notifyDataSetChanged();
    }

    @Override
    public FriendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is only one view type. attachToRoot is false because RecyclerView attaches the row
        // itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_friend, parent, false);

        return new FriendViewHolder(view);
    }

    /**
     * Unlike appendItems, this does not notify. The caller must call notifyDataSetChanged or the
     * old rows stay on screen.
     */
    public void setItems(List<Friend> items) {
        this.items = items;
    }

}
