/*
 * Shows a list of Doctor entries, one appointment_adapter_item row each with the doctor's name,
 * and passes a tap on a row to the listener given to setListener. Callers append doctors with
 * addData, which never calls notify, so the caller must notify RecyclerView after adding.
 * onCreateViewHolder inflates the row and the holder looks up its views once. onBindViewHolder
 * then fills the name and attaches a fresh click handler on every bind.
 */
package com.zenvinix.mobile.podibusiness.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.podibusiness.PayMasterApplication;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.model.Doctor;
import com.zenvinix.mobile.podibusiness.model.OnItemClickEvent;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.util.ArrayList;

public class AppointmentAdapter extends RecyclerView.Adapter<AppointmentAdapter.AppointmentViewHolder> {

    /**
     * Tag for the addData log lines.
     */
    private static String TAG = AppointmentAdapter.class.getSimpleName();
    /**
     * Starts empty in the constructor and only grows through addData; nothing here removes
     * entries.
     */
    private ArrayList<Doctor> items;
    /**
     * Called from the row click handler without a null check, so setListener must run before any
     * row can be tapped.
     */
    private AppointmentAdapter.AppointmentClickListener listener;

    public interface AppointmentClickListener {
        void onItemClick(Doctor item);
    }

    public AppointmentAdapter(Context context) {
        // The preferences lookup result is not kept, and the context argument is not stored.
        PayMasterApplication.getInstance().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        items = new ArrayList<>();
    }

    @Override
    public void onBindViewHolder(@NonNull AppointmentAdapter.AppointmentViewHolder holder, int position) {
        try {
            // get throws for an out-of-range position; the catch prints it and leaves the holder
            // showing whatever it showed before.
            final Doctor doctor = items.get(position);
            String name = doctor.getName();
            holder.nameText.setText(name);
            // A new handler replaces any handler a recycled holder had, so a tap always reports
            // the doctor bound last.
            holder.itemBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OnItemClickEvent event = new OnItemClickEvent();
                    event.setItem(doctor);
                    event.setPosition(position);
                    event.setTag(1);
                    // Reports the Doctor captured at bind time, not one looked up again by
                    // position.
                    listener.onItemClick(doctor);

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public AppointmentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.appointment_adapter_item, parent, false);
        return new AppointmentViewHolder(itemView);
    }

    /**
     * Appends every element in order and keeps duplicates. A null list throws on size(); the catch
     * prints it and nothing is added.
     */
    public void addData(ArrayList<Doctor> SportsCategoryList) {
        try {
            Log.d(TAG, "setDataToAdapter1: " + SportsCategoryList.size());
            for (int i = 0; i < SportsCategoryList.size(); i++) {
                this.items.add(SportsCategoryList.get(i));
                Log.d(TAG, "setDataToAdapter2: " + SportsCategoryList.get(i).getId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setListener(AppointmentAdapter.AppointmentClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // items is set in the constructor, so the zero branch applies only if that field were ever
        // nulled.
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    public class AppointmentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private RelativeLayout itemBackground;
        private TextView nameText;
        private ImageView closeIcon;

        /**
         * The view ids must exist in appointment_adapter_item; the views are looked up once per
         * holder and reused on every rebind.
         */
        public AppointmentViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.nameTv);
            closeIcon = itemView.findViewById(R.id.closeIv);
            itemBackground = itemView.findViewById(R.id.itembg);
        }

        @Override
        public void onClick(View v) {
        }
    }

}
