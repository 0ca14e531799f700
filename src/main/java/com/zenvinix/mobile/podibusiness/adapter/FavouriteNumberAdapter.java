/*
 * Lists favourite entries held as JSON objects in a JSONArray, showing each entry's name and
 * mobileNumber in an item_profile_favourite_reload row. addNumbers appends objects from a
 * JSONArray, and clearNumbers resets the list to an empty array. onBindViewHolder attaches a
 * FavouriteContextMenuListener that carries the row position. Choosing remove in that menu leads
 * back to removeFavourite, which does not edit the array itself but sends an OnItemClickEvent to
 * the CardItemListener set by setListener.
 */
package com.zenvinix.mobile.podibusiness.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.podibusiness.PayMasterApplication;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.listener.CardItemListener;
import com.zenvinix.mobile.podibusiness.model.OnItemClickEvent;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavouriteNumberAdapter extends RecyclerView.Adapter<FavouriteNumberAdapter.FavouriteViewHolder> {
    private static String TAG = FavouriteNumberAdapter.class.getSimpleName();

    private CardItemListener listener;
    private JSONArray numbers;

    /**
     * Package-visible so FavouriteContextMenuListener can load the remove label string.
     */
    Context context;

    public FavouriteNumberAdapter(Context context) {
        this.context = context;
        PayMasterApplication.getInstance().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        this.numbers = new JSONArray();
    }

    /**
     * Wraps the row's JSON object and its position in an event tagged with R.id.paymentCardTv as
     * the view id. Any exception is caught and the call then does nothing, for example a position
     * past the array's end or a listener not yet set.
     */
    public void removeFavourite(int position) {
        try {
            OnItemClickEvent itemClickEvent = new OnItemClickEvent();
            itemClickEvent.setAdapter(this);
            itemClickEvent.setViewId(R.id.paymentCardTv);
            itemClickEvent.setItem(this.numbers.get(position));
            itemClickEvent.setPosition(position);
            listener.onItemClick(itemClickEvent);
        } catch (Exception ex) {
        }
    }

    /**
     * Appends each element in order without clearing first, so two calls with the same array give
     * duplicate rows, and no notify call is made here. An element that is not a JSON object raises
     * JSONException, which stops the loop with the earlier elements already added.
     */
    public void addNumbers(Object obj) {
        try {
            JSONArray array = (JSONArray) obj;
            for (int i = 0; i < array.length(); i++) {
                this.numbers.put(array.getJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setListener(CardItemListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.numbers != null ? this.numbers.length() : 0;
    }

    public void clearNumbers() {
        this.numbers = new JSONArray();
    }

    @Override
    public void onBindViewHolder(final FavouriteViewHolder viewHolder, final int pos) {
        try {
            // A row missing either the mobileNumber or the name key throws JSONException. Its
            // views and menu listener are then left as they were for this bind.
            JSONObject obj = this.numbers.getJSONObject(pos);
            String number = obj.getString("mobileNumber");
            String name = obj.getString("name");
            viewHolder.nameView.setText(name);
            viewHolder.numberView.setText(number);
            viewHolder.backgroundLayout.setOnCreateContextMenuListener(new FavouriteContextMenuListener(this, pos));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public FavouriteViewHolder onCreateViewHolder(ViewGroup vg, int p1) {
        View favouriteRL = LayoutInflater.from(vg.getContext())
                .inflate(R.layout.item_profile_favourite_reload, vg, false);
        return new FavouriteViewHolder(favouriteRL);
    }

    public class FavouriteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView nameView, numberView;
        private LinearLayout backgroundLayout;

        public FavouriteViewHolder(View itemView) {
            super(itemView);
            this.nameView = (TextView) itemView.findViewById(R.id.tvName);
            this.numberView = (TextView) itemView.findViewById(R.id.tvNumber);
            this.backgroundLayout = (LinearLayout) itemView.findViewById(R.id.llBackground);
        }

        @Override
        public void onClick(View v) {
        }
    }
}
