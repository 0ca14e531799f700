/*
 * Shows a list of ChoiceItem values as radio-button rows and passes the tapped item to one
 * registered listener. onCreateViewHolder inflates the row, onBindViewHolder puts the item name on
 * the radio button and attaches a click handler holding that item, and setItems swaps the list and
 * redraws. The adapter keeps no record of which row is checked; it only reports the tap.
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
import com.zenvinix.mobile.podibusiness.model.ChoiceItem;

import java.util.List;

public class ChoiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private static final String TAG = ChoiceAdapter.class.getSimpleName();
    /**
     * Read by position on every bind; setItems replaces this reference rather than copying it.
     */
    private List<ChoiceItem> items;
    private OnChoiceClickListener listener;

    public class ChoiceViewHolder extends RecyclerView.ViewHolder {
        private AppCompatRadioButton radioButton;
        private LinearLayout headerBackground;

        public ChoiceViewHolder(View view) {
            super(view);
            headerBackground = (LinearLayout) view.findViewById(R.id.llHeaderBackground);
            radioButton = (AppCompatRadioButton) view.findViewById(R.id.title);
        }
    }

    public interface OnChoiceClickListener {
        void onChoiceClick(ChoiceItem item);
    }

    /**
     * Must be set before any row is tapped, because the click handler calls the listener directly.
     */
    public void setListener(OnChoiceClickListener listener) {
        this.listener = listener;
    }

    public ChoiceAdapter(Context context, List<ChoiceItem> items) {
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
        // The cast matches because onCreateViewHolder is the only source of holders and there is a
        // single view type.
        ChoiceViewHolder viewHolder = (ChoiceViewHolder) holder;
        final ChoiceItem choice = items.get(position);
        viewHolder.radioButton.setText(choice.getName());
        // A new handler is attached on each bind so a recycled row reports the item now at its
        // position, not the one it showed before.
        viewHolder.radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onChoiceClick(choice);
            }
        });
    }

    @Override
    public ChoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_update_with_list, parent, false);

        return new ChoiceViewHolder(view);
    }

    public void setItems(List<ChoiceItem> items) {
        this.items = items;
        // Rebinds every visible row, since no finer change notice is sent.
        this.notifyDataSetChanged();
    }
}
