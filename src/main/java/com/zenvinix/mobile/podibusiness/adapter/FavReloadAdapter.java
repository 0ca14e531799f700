/*
 * Shows a JSONArray of entries, each a JSONObject with "mobileNumber" and "name" strings, as rows
 * from fav_reload_adapter. Taps become OnItemClickEvent objects for a CardItemListener, carrying
 * the item and its position. A tap on the row background sends tag 1 and a tap on the close icon
 * sends tag 2, so the listener tells the two actions apart by tag alone. addItems appends and
 * clearItems resets the data, but neither notifies the RecyclerView, so the caller must refresh
 * the adapter afterwards.
 */
package com.zenvinix.mobile.podibusiness.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.podibusiness.PayMasterApplication;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.listener.CardItemListener;
import com.zenvinix.mobile.podibusiness.model.OnItemClickEvent;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavReloadAdapter extends RecyclerView.Adapter<FavReloadAdapter.FavReloadViewHolder> {
    private static String TAG = FavReloadAdapter.class.getSimpleName();
    private CardItemListener listener;
    private JSONArray items;
    
    /**
     * Starts with an empty array, so getItemCount returns 0 until addItems is called.
     */
    public FavReloadAdapter(Context mContext) {
        PayMasterApplication.getInstance().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        items = new JSONArray();
    }

    @Override
    public FavReloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fav_reload_adapter, parent, false);
        return new FavReloadViewHolder(mView);
    }

    public class FavReloadViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private TextView numberTv,nameTv;
        private AppCompatImageView closeIcon;
        private RelativeLayout itemBackground;

        /**
         * Looks up the row's number and name text views, the close icon and the clickable
         * background once for each inflated row.
         */
        public FavReloadViewHolder(View itemView) {
            super(itemView);

            numberTv = itemView.findViewById(R.id.numberTv);
            nameTv = itemView.findViewById(R.id.nameTv);
            closeIcon = itemView.findViewById(R.id.closeIv);
            itemBackground = itemView.findViewById(R.id.itembg);

        }

        @Override
        public void onClick(View v) {

        }
    }

    /**
     * The argument must be a JSONArray, because any other type throws ClassCastException, which
     * the JSONException catch does not handle. Elements are appended in order and duplicates are
     * kept. If element 2 of 5 is not a JSONObject, getJSONObject throws and the loop stops,
     * leaving elements 0 and 1 appended and the rest skipped.
     */
    public void addItems(Object object) {
        try {
            JSONArray itemsAux = (JSONArray)object;

            for(int i=0;i<itemsAux.length();i++){
                items.put(itemsAux.getJSONObject(i));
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
        return items != null ? items.length() : 0;
    }

    /**
     * Puts a fresh empty array in place rather than emptying the old one.
     */
    public void clearItems() {
        items = new JSONArray();
    }

    @Override
    public void onBindViewHolder(FavReloadViewHolder holder, final int position) {
        try {
            // getString throws when "mobileNumber" or "name" is missing. The catch then skips the
            // rest of this bind, so the holder keeps the text and click handlers it had before.
            final JSONObject item = items.getJSONObject(position);
            String number = item.getString("mobileNumber");
            String name = item.getString("name");
            holder.nameTv.setText(name);
            holder.numberTv.setText(number);
            holder.itemBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OnItemClickEvent itemClickEvent = new OnItemClickEvent();
                    itemClickEvent.setItem(item);
                    // The position is fixed when the row is bound, so it is only correct until the
                    // data changes and the row is rebound.
                    itemClickEvent.setPosition(position);
                    itemClickEvent.setTag(1);
                    listener.onItemClick(itemClickEvent);

                }
            });

            // The close icon shares the same item and position as the background tap and differs
            // only by tag 2.
            holder.closeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OnItemClickEvent itemClickEvent = new OnItemClickEvent();
                    itemClickEvent.setItem(item);
                    itemClickEvent.setPosition(position);
                    itemClickEvent.setTag(2);
                    listener.onItemClick(itemClickEvent);

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }
}
