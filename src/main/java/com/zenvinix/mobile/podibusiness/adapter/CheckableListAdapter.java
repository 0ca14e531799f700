/*
 * Shows a list of SelectableItem rows as radio buttons in a RecyclerView and reports taps to a
 * CheckableItemClickListener. The list passed to the constructor or to setItems is held by
 * reference, so its size and contents drive getItemCount and onBindViewHolder directly. Each row's
 * checked, enabled and faded look is worked out at bind time from the item's isSelected and
 * isEnabled flags. setListener must be called before any row is tapped, because the click handler
 * calls the listener field without a check.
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
import com.zenvinix.mobile.podibusiness.model.SelectableItem;

import java.util.List;

public class CheckableListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private static final String TAG = CheckableListAdapter.class.getSimpleName();
    /**
     * Read when a row is tapped, not when it is bound, so a listener set after binding still
     * receives clicks.
     */
    private CheckableItemClickListener listener;

    private List<SelectableItem> items;

    public CheckableListAdapter(Context context, List<SelectableItem> items) {
        this.items = items;
    }

    public void setListener(CheckableItemClickListener listener) {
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
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int holderPosition) {
        final CheckableViewHolder viewHolder = (CheckableViewHolder) holder;
        final SelectableItem item = items.get(holderPosition);

        viewHolder.titleRadio.setText(item.getLabel());
        viewHolder.titleRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(item);
            }
        });

        // Three outcomes: selected and enabled gives an enabled, opaque, checked button; selected
        // but not enabled gives enabled, opaque, unchecked; not selected gives unchecked, disabled
        // and faded to alpha 0.2. Each branch sets the checked state, so a recycled holder does
        // not carry over the previous row's check.
        if(item.isSelected()) {
            viewHolder.titleRadio.setEnabled(true);
            viewHolder.titleRadio.setAlpha(1);
            if(item.isEnabled()) {
                // The check is queued on the button's message queue, so it takes effect after this
                // bind call returns rather than during it.
                viewHolder.titleRadio.post(new Runnable() {
                    @Override
                    public void run() {
                        viewHolder.titleRadio.setChecked(true);
                    }
                });
            } else {
                viewHolder.titleRadio.setChecked(false);
            }
        } else {
            viewHolder.titleRadio.setChecked(false);
            viewHolder.titleRadio.setEnabled(false);
            viewHolder.titleRadio.setAlpha(0.2f);
        }
    }

    @Override
    public CheckableViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_update_with_list, viewGroup, false);
        CheckableViewHolder viewHolder = new CheckableViewHolder(v);
        return viewHolder;
    }

    /**
     * Replaces the backing list by reference and rebinds every row through notifyDataSetChanged.
     */
    public void setItems(List<SelectableItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Caches the header layout and the radio button looked up by id from item_update_with_list.
     */
    public class CheckableViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout headerBackground;
        private AppCompatRadioButton titleRadio;

        public CheckableViewHolder(View v) {
            super(v);
            headerBackground = (LinearLayout) v.findViewById(R.id.llHeaderBackground);
            titleRadio = (AppCompatRadioButton) v.findViewById(R.id.title);
        }
    }

    public interface CheckableItemClickListener {
        void onItemClick(SelectableItem item);
    }
}
