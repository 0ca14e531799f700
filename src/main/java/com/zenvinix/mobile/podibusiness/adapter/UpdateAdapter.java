/*
 * Shows Doctor entries as radio-button rows with the doctor's name on the button and the
 * specialisation in a second text view, reporting the tapped doctor to one registered listener. It
 * inflates the same row layout as the choice and hospital lists, and is the only adapter here that
 * fills and shows the specialisation view. Only taps on the radio button reach the listener.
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
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.model.Doctor;

import java.util.List;

public class UpdateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private static final String TAG = UpdateAdapter.class.getSimpleName();
    /**
     * Fixed at construction and read by position on each bind.
     */
    private List<Doctor> items;
    private OnUpdateClickListener listener;

    public class UpdateViewHolder extends RecyclerView.ViewHolder {
        private CustomFontTextView specialisationView;
        private AppCompatRadioButton radioButton;
        private LinearLayout headerBackground;

        public UpdateViewHolder(View view) {
            super(view);
            headerBackground = (LinearLayout) view.findViewById(R.id.llHeaderBackground);
            radioButton = (AppCompatRadioButton) view.findViewById(R.id.title);
            specialisationView = (CustomFontTextView) view.findViewById(R.id.tvSpecialisation);
        }
    }

    public interface OnUpdateClickListener {
        void onUpdateClick(Doctor item);
    }

    /**
     * Must be set before any row is tapped, since onClick calls it directly.
     */
    public void setListener(OnUpdateClickListener listener) {
        this.listener = listener;
    }

    public UpdateAdapter(Context context, List<Doctor> items) {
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
        UpdateViewHolder viewHolder = (UpdateViewHolder) holder;
        final Doctor doctor = items.get(position);
        viewHolder.radioButton.setText(doctor.getName());
        viewHolder.specialisationView.setText(doctor.getSpecialisation());
        // Made visible on every bind, whatever state the inflated layout starts in, so each doctor
        // row shows its specialisation line.
        viewHolder.specialisationView.setVisibility(View.VISIBLE);

        // Reattached on every bind so a recycled row reports the doctor now shown, not the one it
        // held before.
        viewHolder.radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onUpdateClick(doctor);
            }
        });
    }

    @Override
    public UpdateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_update_with_list, parent, false);

        return new UpdateViewHolder(view);
    }
}
