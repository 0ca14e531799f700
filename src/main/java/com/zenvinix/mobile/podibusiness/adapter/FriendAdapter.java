/*
 * Shows each Friend as a row with a phone number and a score in rupees. The score string is
 * treated as cents and divided by 100 before CurrencyFormatter formats it, so "2550" is passed as
 * 25.5. The list is kept without a copy and read by position on each bind.
 */
package com.zenvinix.mobile.podibusiness.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.model.Friend;
import com.zenvinix.mobile.podibusiness.util.CurrencyFormatter;

import java.util.List;

public class FriendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private List<Friend> items;
    private static final String TAG = FriendAdapter.class.getSimpleName();



    public FriendAdapter(Context applicationContext, List<Friend>  items) {
        this.items = items;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Friend friend = items.get(position);
        FriendViewHolder viewHolder = (FriendViewHolder) holder;

        viewHolder.nameTv.setText(friend.getPhoneNumber());
        // A non-numeric score throws NumberFormatException here. A new CurrencyFormatter is built
        // for every bound row, and the "Rs " prefix is added here rather than by the formatter.
        double amnt = Double.valueOf(friend.getScore()) / 100;
        CurrencyFormatter formatter = new CurrencyFormatter();
        viewHolder.scoreTv.setText("Rs " + formatter.format(amnt));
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
    public FriendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_friend, parent, false);
        FriendViewHolder viewHolder = new FriendViewHolder(v);
        return viewHolder;
    }

    /**
     * Holds the two text views of an item_friend row, looked up once when the row is inflated.
     */
    public class FriendViewHolder extends RecyclerView.ViewHolder {
        TextView nameTv;
        TextView scoreTv;

        public FriendViewHolder(View itemView) {
            super(itemView);
            nameTv =  itemView.findViewById(R.id.phonenumber_tv);
            scoreTv = itemView.findViewById(R.id.txtScore);
        }
    }
}
