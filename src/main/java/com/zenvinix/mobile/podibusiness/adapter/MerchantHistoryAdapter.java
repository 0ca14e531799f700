/*
 * Shows a list of item groups, each as a collapsible header whose order items appear in a nested
 * RecyclerView driven by MerchantHistoryItemAdapter. onBindViewHolder maps known group names to
 * localized titles, builds a fresh sub-adapter for the row and wires two click targets that toggle
 * the same expand state. The expand flag lives on the ItemGroup itself, while each bind resets the
 * row view to collapsed. addItems and refresh both rebind every row through notifyDataSetChanged.
 */
package com.zenvinix.mobile.podibusiness.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.podibusiness.PayMasterApplication;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.model.ItemGroup;
import com.zenvinix.mobile.podibusiness.model.OrderItem;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists order item groups as expandable headers. Each group's OrderItems are shown in a nested
 * RecyclerView driven by MerchantHistoryItemAdapter.
 */
public class MerchantHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = MerchantHistoryAdapter.class.getSimpleName();
    private List<ItemGroup> items;
    private Context context;
    /**
     * Holds only the sub-adapter created by the most recent bind; each onBindViewHolder call
     * replaces it with a new one for the row being bound.
     */
    private MerchantHistoryItemAdapter subItemAdapter;

    /**
     * The list is stored by reference, so addItems appends into the caller's list and getItemCount
     * reads its current size.
     */
    public MerchantHistoryAdapter(Context context, List<ItemGroup> items, boolean isFirst) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public MerchantHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_merchant_history_main, parent, false);
        return new MerchantHistoryViewHolder(view);
    }

    /**
     * Defers to RecyclerView's default, which reports no stable id, so rows are matched by
     * position only.
     */
    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder1, int position) {
        final MerchantHistoryViewHolder holder = (MerchantHistoryViewHolder) holder1;
        final ItemGroup group = items.get(position);

        PayMasterApplication.getInstance().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        String categoryName = "";
        // Known names are matched ignoring case and swapped for localized string resources, e.g.
        // "reloads" shows R.string.reload; any other name, such as "Insurance", is shown as given.
        if (group.getName().equalsIgnoreCase("Reloads")) {
            categoryName = context.getResources().getString(R.string.reload);
        } else if (group.getName().equalsIgnoreCase("Water")) {
            categoryName = context.getResources().getString(R.string.water);
        } else if (group.getName().equalsIgnoreCase("Electricity")) {
            categoryName = context.getResources().getString(R.string.electricity);
        } else if (group.getName().equalsIgnoreCase("Landline & Broadband")) {
            categoryName = context.getResources().getString(R.string.landline_and_broadband);
        } else if (group.getName().equalsIgnoreCase("TV")) {
            categoryName = context.getResources().getString(R.string.tv);
        } else if (group.getName().equalsIgnoreCase("Postpaid")) {
            categoryName = context.getResources().getString(R.string.postpaid);
        } else if (group.getName().equalsIgnoreCase("EChannelling")) {
            categoryName = context.getResources().getString(R.string.e_channelling);
        } else {
            categoryName = group.getName();
        }


        holder.fromText.setText(categoryName);

        List<OrderItem> subItemList = group.getItems();
        Log.d(TAG, group.getName() + " subItemList count: " + subItemList.size());

        // A recycled holder may still show the minus icon from another group, so the header is
        // reset to the plus icon before the clicks are wired.
        holder.expandIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_plus));

        // Tapping the title flips group.isActive() and shows or hides the nested list with the
        // matching icon; the state is written on the ItemGroup, not on the holder.
        holder.fromText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!group.isActive()) {
                    group.setActive(true);
                    holder.infoRecyclerView.setVisibility(View.VISIBLE);
                    holder.expandIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_minus));
                } else {
                    group.setActive(false);
                    holder.infoRecyclerView.setVisibility(View.GONE);
                    holder.expandIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_plus));
                }
            }
        });

        // The arrow area runs the same toggle as the title, so both targets keep the flag, the
        // visibility and the icon in step.
        holder.nextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!group.isActive()) {
                    group.setActive(true);
                    holder.infoRecyclerView.setVisibility(View.VISIBLE);
                    holder.expandIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_minus));
                } else {
                    group.setActive(false);
                    holder.infoRecyclerView.setVisibility(View.GONE);
                    holder.expandIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_plus));
                }

            }
        });

        // Every bind starts the row collapsed whatever the group's active flag says; only the
        // click handlers read that flag.
        holder.infoRecyclerView.setVisibility(View.GONE);
        subItemAdapter = new MerchantHistoryItemAdapter(context, new ArrayList<OrderItem>());
        LinearLayoutManager llm = new LinearLayoutManager(context);
        holder.infoRecyclerView.setLayoutManager(llm);

        Log.d(TAG, " main item name: " + group.getName());
        Log.d(TAG, " main item categories: " + group.getName());
        for (OrderItem orderItem : group.getItems()) {
            Log.d(TAG, " sub item name: " + orderItem.getName());
            Log.d(TAG, " sub item count: " + orderItem.getQuantity());
            Log.d(TAG, " sub item sales: " + orderItem.getPrice());
        }

        // A null or empty item list gives the sub-adapter an empty list, so the nested view shows
        // no rows instead of reusing another group's data.
        if (group.getItems() != null && group.getItems().size() > 0) {
            subItemAdapter.setItems(group.getItems());
        } else {
            subItemAdapter.setItems(new ArrayList<OrderItem>());
        }
        // The layout manager and items are set before the adapter is attached, and
        // notifyDataSetChanged makes the nested list draw the group's items.
        holder.infoRecyclerView.setAdapter(subItemAdapter);
        subItemAdapter.notifyDataSetChanged();
    }

    /**
     * Appends to the shared list and rebinds all rows, which also collapses every open group view.
     */
    public void addItems(List<ItemGroup> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Rebinds every row from the current list; open rows come back collapsed because bind hides
     * the nested list.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Caches the title, nested list, arrow area and expand icon, looked up once from
     * item_merchant_history_main.
     */
    public class MerchantHistoryViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout headerLayout;
        private CustomFontTextView fromText;
        private RecyclerView infoRecyclerView;
        private LinearLayout nextLayout;
        private AppCompatImageView expandIcon;

        public MerchantHistoryViewHolder(View itemView) {
            super(itemView);

            headerLayout = itemView.findViewById(R.id.llHeaderBackground);
            fromText = itemView.findViewById(R.id.tvFrom);
            infoRecyclerView = itemView.findViewById(R.id.info_rv);
            nextLayout = itemView.findViewById(R.id.llNext);
            expandIcon = itemView.findViewById(R.id.ivExpand);
        }
    }
}
