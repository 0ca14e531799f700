/*
 * Shows Hospital entries as radio-button rows labelled with each hospital's name and passes the
 * tapped hospital to one registered listener. Rows reuse the same layout as the choice and doctor
 * lists. The adapter tracks no checked state; it only reports taps.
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
import com.zenvinix.mobile.podibusiness.model.Hospital;

import java.util.List;

public class RadioAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private static final String TAG = RadioAdapter.class.getSimpleName();
    /**
     * Given at construction and read by position on each bind; getItemCount reports its size.
     */
    private List<Hospital> items;
    private OnRadioClickListener listener;

    public class RadioViewHolder extends RecyclerView.ViewHolder {
        private AppCompatRadioButton radioButton;
        private LinearLayout headerBackground;

        public RadioViewHolder(View view) {
            super(view);
            headerBackground = (LinearLayout) view.findViewById(R.id.llHeaderBackground);
            radioButton = (AppCompatRadioButton) view.findViewById(R.id.title);
        }
    }

    public interface OnRadioClickListener {
        void onRadioClick(Hospital hospital);
    }

    /**
     * Must be set before a row is tapped, because onClick calls the listener directly.
     */
    public void setListener(OnRadioClickListener listener) {
        this.listener = listener;
    }

    public RadioAdapter(Context context, List<Hospital> items) {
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
        // The cast matches because every holder comes from onCreateViewHolder with one view type.
        RadioViewHolder viewHolder = (RadioViewHolder) holder;
        final Hospital hospital = items.get(position);
        viewHolder.radioButton.setText(hospital.getName());
        // Reattached on each bind so a reused row reports the hospital it now shows.
        viewHolder.radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRadioClick(hospital);
            }
        });
    }

    @Override
    public RadioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_update_with_list, parent, false);

        return new RadioViewHolder(view);
    }
}
