/*
 * Shows TopupHistoryItem entries, and each row's look depends on the item's type. Type 2 rows show
 * the reference as an ID, a green amount, the description with '-****' appended, and a 'Top up on'
 * date. Type 1 rows show the mobile number, a red amount prefixed with a minus sign, and a 'Paid
 * on' date, with the description line hidden. setItems swaps the list and addItems extends it;
 * both notify RecyclerView. formatDate turns each item's timestamp into the date text.
 */
package com.zenvinix.mobile.podibusiness.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.interfaces.Marker;
import com.zenvinix.mobile.podibusiness.model.TopupHistoryItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MyHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = MyHistoryAdapter.class.getSimpleName();
    /**
     * Held by reference; addItems appends to whichever list the constructor or setItems supplied.
     */
    private List<TopupHistoryItem> items;
    private Marker listener;
    private Context context;

    public MyHistoryAdapter(Context context,List<TopupHistoryItem> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Builds a new SimpleDateFormat on each call, using the device's default locale and time zone.
     * The pattern ends in a space, so the returned text ends with one too.
     */
    public static String formatDate(long mills) {
        Date date = new Date();
        date.setTime(mills);
        @SuppressLint("SimpleDateFormat") DateFormat formatter = new SimpleDateFormat("E, dd-MM-yyy HH:mm ");
        return formatter.format(date);
    }

    public void setItems(List<TopupHistoryItem> items) {
        // Replaces the reference and redraws every row.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Throws if the list is null.
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final MyHistoryViewHolder viewHolder = (MyHistoryViewHolder)holder;
        // A bad position throws here; nothing catches it.
        final TopupHistoryItem item = items.get(position);

        // Example: amount 500 shows as 'Rs 500' in green for type 2 and as 'Rs -500' in red for
        // type 1.
        if(item.getType() == 2){
            viewHolder.requestedByText.setText("ID: "+ item.getReference());
            viewHolder.pointsText.setText("Rs " + item.getAmount());
            viewHolder.pointsText.setTextColor(context.getResources().getColor(R.color.colorGreen));
            viewHolder.topUpDateText.setText(item.getDescription()+ "-****");
            // Set back to visible because type 1 rows hide this view on holders that may be reused
            // for type 2.
            viewHolder.topUpDateText.setVisibility(View.VISIBLE);
            viewHolder.dateText.setText("Top up on "+ formatDate(item.getTimestamp()));
        }else if(item.getType() == 1){
            viewHolder.topUpDateText.setVisibility(View.GONE);
            String label = item.getTelco();
            viewHolder.requestedByText.setText(item.getMobileNumber());
            viewHolder.pointsText.setText("Rs -" + item.getAmount());
            viewHolder.pointsText.setTextColor(context.getResources().getColor(R.color.colorRed));
            viewHolder.dateText.setText("Paid on "+ formatDate(item.getTimestamp()));
        }else {
            return;
        }

    }

    public void addItems(List<TopupHistoryItem> slugArray) {
        // addAll changes the held list in place, so that list must be modifiable.
        this.items.addAll(slugArray);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MyHistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_history_adaptor_item, parent, false);
        return new MyHistoryViewHolder(itemView);
    }

    public class MyHistoryViewHolder extends RecyclerView.ViewHolder {

        TextView requestedByText, pointsText, dateText, topUpDateText;


        /**
         * Views come from my_history_adaptor_item and are looked up once per holder.
         */
        public MyHistoryViewHolder(@NonNull View itemView) {
            super(itemView);

            requestedByText = itemView.findViewById(R.id.requestedByTv);
            pointsText = itemView.findViewById(R.id.points_tv);
            dateText = itemView.findViewById(R.id.dateTv);
            topUpDateText = itemView.findViewById(R.id.topUpDateTv);
        }
    }
}
