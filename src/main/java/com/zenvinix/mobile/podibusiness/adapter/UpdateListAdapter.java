package com.zenvinix.mobile.podibusiness.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.model.SelectableItem;

import java.util.List;

/**
 * Shows each SelectableItem as a radio button label. Checked state is never set here; clicks are
 * only reported to the listener.
 */
public class UpdateListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = UpdateListAdapter.class.getSimpleName();
    private List<SelectableItem> items;
    private UpdateItemListener listener;

    /**
     * Supply the set of items that this adapter controls
     * @param context This parameter is not currently being used
     * @param items the set of items that this adapter contains
     */
    public UpdateListAdapter(Context context, List<SelectableItem> items) {
        // The list reference is stored as given and must not be null, since getItemCount calls
        // size on it.
        this.items = items;
    }

    /**
     * Set the listener for this adapter to handle item clicks
     * @param listener Handler for item clicks
     */
    public void setListener(UpdateItemListener listener) {
        this.listener = listener;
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
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int pos) {
        // The cast holds because onCreateViewHolder only ever creates UpdateViewHolder.
        UpdateViewHolder viewHolder = (UpdateViewHolder) holder;
        final SelectableItem item = items.get(pos);

        viewHolder.titleRadio.setText(item.getLabel());

        viewHolder.titleRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // listener must be set before the first click, or this throws.
                listener.onItemClick(item);
            }
        });
    }

    // Inflate the list item layout
    @Override
    public UpdateViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_update_with_list, parent, false);
        return new UpdateViewHolder(view);
    }

    public class UpdateViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout headerBackground;
        private AppCompatRadioButton titleRadio;

        public UpdateViewHolder(View v) {
            super(v);
            headerBackground = (LinearLayout) v.findViewById(R.id.llHeaderBackground);
            titleRadio = (AppCompatRadioButton) v.findViewById(R.id.title);
        }
    }

    /**
     * Refresh all views in this adapter
     * @param items new data for view that should be updated
     */
    public void updateItems(List<SelectableItem> items) {
        // Replaces the reference and redraws every row. A null list would fail in getItemCount.
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Interface for handling user input from adapter
     */
    public interface UpdateItemListener {
        void onItemClick(SelectableItem item);
    }
}
