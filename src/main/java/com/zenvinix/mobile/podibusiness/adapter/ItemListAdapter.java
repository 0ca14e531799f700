/*
 * Lists LookupEntry descriptions as radio-button rows in a RecyclerView and passes the tapped
 * entry to an ItemClickListener. The list given to the constructor is held by reference and no
 * method here replaces it, so getItemCount and binding reflect that same list object. Binding sets
 * only the row text and click handler. The listener from setListener is read at tap time, so it
 * must be set before rows can be tapped.
 */
package com.zenvinix.mobile.podibusiness.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.model.LookupEntry;

import java.util.List;

public class ItemListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private static final String TAG = ItemListAdapter.class.getSimpleName();

    /**
     * Called without a null check from each row's click handler.
     */
    private ItemClickListener listener;

    private List<LookupEntry> items;

    public ItemListAdapter(Context context, List<LookupEntry> items) {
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
        ItemViewHolder viewHolder = (ItemViewHolder) holder;
        final LookupEntry item = items.get(holderPosition);

        viewHolder.titleRadio.setText(item.getDescription());
        viewHolder.titleRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(item);
            }
        });
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_update_with_list, viewGroup, false);
        ItemViewHolder viewHolder = new ItemViewHolder(v);
        return viewHolder;
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Caches the header layout and the radio button looked up by id from the inflated row.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout headerBackground;
        private AppCompatRadioButton titleRadio;

        public ItemViewHolder(View v) {
            super(v);
            headerBackground = (LinearLayout) v.findViewById(R.id.llHeaderBackground);
            titleRadio = (AppCompatRadioButton) v.findViewById(R.id.title);
        }
    }

    public interface ItemClickListener {
        void onItemClick(LookupEntry item);
    }
}
