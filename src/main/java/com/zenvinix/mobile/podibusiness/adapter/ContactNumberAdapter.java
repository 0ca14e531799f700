/*
 * Lists phone numbers from a JSONArray of objects that each hold a "contactNumber" string, and
 * reports a tap on a row to the CardItemListener as an OnItemClickEvent. The array is kept as
 * given and read by index on every bind. setListener must be called before a row is tapped, since
 * the click handler calls the listener directly.
 */
package com.zenvinix.mobile.podibusiness.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.listener.CardItemListener;
import com.zenvinix.mobile.podibusiness.model.OnItemClickEvent;

import org.json.JSONArray;
import org.json.JSONException;

public class ContactNumberAdapter extends RecyclerView.Adapter<ContactNumberAdapter.ContactNumberViewHolder> {

    private CardItemListener listener;
    private static String TAG = ContactNumberAdapter.class.getSimpleName();
    private JSONArray contacts;

    public ContactNumberAdapter(Context context, JSONArray contacts) {
        this.contacts = contacts;

    }

    public void setListener(CardItemListener listener) {
        this.listener = listener;
    }

    @Override
    public ContactNumberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.bank_contact_number, parent, false);
        ContactNumberViewHolder vh = new ContactNumberViewHolder(layoutView);
        return vh;
    }

    @Override
    public void onBindViewHolder(ContactNumberViewHolder holder, final int position) {
        try {
            // A missing element or key throws JSONException, which is only printed, and that row
            // then gets neither text nor a click handler from this bind.
            final String contactNumber = contacts.getJSONObject(position).getString("contactNumber");
            holder.numberTv.setText(contactNumber);
            holder.itemBgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OnItemClickEvent event = new OnItemClickEvent();
                    // Every event carries the same view id, R.id.quickPaymentLl, whichever row was
                    // tapped. The listener tells rows apart by the item, which is the number, and
                    // by the position captured at bind time.
                    event.setViewId(R.id.quickPaymentLl);
                    event.setItem(contactNumber);
                    event.setPosition(position);
                    listener.onItemClick(event);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
       // A null array gives an empty list instead of a crash.
       return contacts != null ? contacts.length() : 0;
    }

    public class ContactNumberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView numberTv;
        private LinearLayout itemBgView;

        public ContactNumberViewHolder(View itemView) {
            super(itemView);
            numberTv = itemView.findViewById(R.id.number);
            itemBgView = itemView.findViewById(R.id.item_bg);
        }

        @Override
        public void onClick(View view) {

        }
    }

}
