/*
 * Lists ApiResponse items as radio-button rows, using each item's message as the label and its
 * isSuccess flag as the checked state. onBindViewHolder wires each button so that any change of
 * its checked state reports that row's ApiResponse to the OnReasonSelectedListener set by
 * setListener. The list starts empty and setReasons replaces it whole.
 */
package com.zenvinix.mobile.podibusiness.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.model.ApiResponse;

import java.util.ArrayList;

public class RejectReasonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = RejectReasonAdapter.class.getSimpleName();

    private ArrayList<ApiResponse> reasons;
    private int selectedPosition;

    private OnReasonSelectedListener listener;

    /**
     * The context must be an AppCompatActivity, because the constructor casts it; any other
     * Context throws ClassCastException.
     */
    public RejectReasonAdapter(Context context) {
        this.reasons = new ArrayList<>();
        this.selectedPosition = this.selectedPosition;

        ((AppCompatActivity) context).getSupportFragmentManager();
    }

    // callback invoked when a reason's radio button changes state
    public interface OnReasonSelectedListener {
        void onReasonSelected(ApiResponse response);
    }

    public void setListener(OnReasonSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.reasons.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    // binds the reason text, checked state and listener to the view holder
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final RejectReasonViewHolder vh = (RejectReasonViewHolder) viewHolder;
        final ApiResponse reason = reasons.get(position);

        vh.radioButton.setText(reason.getMessage());
        // Removing the old listener before setChecked means restoring the checked state of a
        // recycled holder does not fire the callback of the row it showed before.
        vh.radioButton.setOnCheckedChangeListener(null);
        vh.radioButton.setChecked(reason.isSuccess());
        vh.radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Fires on both checking and unchecking and passes the reason without isChecked.
                // Each row's button is separate, so the adapter itself never unchecks other rows.
                listener.onReasonSelected(reason);
            }
        });
    }

    // inflates the reject reason item layout
    @Override
    public RejectReasonViewHolder onCreateViewHolder(ViewGroup vg, int p2) {
        View rejectReasonRV = LayoutInflater.from(vg.getContext())
                .inflate(R.layout.reject_reason_item, vg, false);

        return new RejectReasonViewHolder(rejectReasonRV);
    }

    // replaces the list and refreshes the view
    public void setReasons(ArrayList<ApiResponse> reasons) {
        // Stored by reference as passed in; a null list makes getItemCount throw.
        this.reasons = reasons;
        this.notifyDataSetChanged();
    }

    // holds the views of a reject reason item
    public class RejectReasonViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout itemBackground;
        private RadioButton radioButton;

        public RejectReasonViewHolder(View rejectReasonRV) {
            super(rejectReasonRV);

            this.itemBackground = (LinearLayout) rejectReasonRV.findViewById(R.id.item_bg);
            this.radioButton = (RadioButton) rejectReasonRV.findViewById(R.id.itemRB);
        }
    }
}
