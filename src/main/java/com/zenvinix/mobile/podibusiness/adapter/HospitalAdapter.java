/*
 * Lists PersonalInfo entries as rows that show each entry's email text beside a book button, and
 * passes the entry whose button is tapped to a HospitalClickListener. Entries are only ever
 * appended through addHospitals; nothing in the adapter removes or replaces them. Adding does not
 * notify the adapter, so the caller is responsible for refreshing the list after new entries
 * arrive.
 */
package com.zenvinix.mobile.podibusiness.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.podibusiness.PayMasterApplication;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.custom.CustomFontButton;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.model.PersonalInfo;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.util.ArrayList;

public class HospitalAdapter extends RecyclerView.Adapter<HospitalAdapter.HospitalViewHolder> {

    private static String TAG = HospitalAdapter.class.getSimpleName();
    private HospitalClickListener hospitalClickListener;
    private ArrayList<PersonalInfo> hospitals;

    public HospitalAdapter(Context context) {
        PayMasterApplication.getInstance().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        // The list starts empty, so the row count is 0 until addHospitals runs.
        hospitals = new ArrayList<>();
    }

    /**
     * Copies each element of datas onto the end of the list, keeping duplicates. A null datas
     * throws inside the try and is only printed, leaving the list unchanged. A null element is
     * added and then throws when its email is logged, so the elements after it are skipped. No
     * notify call is made here, so new rows appear only once the adapter is refreshed.
     */
    public void addHospitals(ArrayList<PersonalInfo> datas) {
        try {
            Log.d(TAG, "setDataToAdapter1: " + datas.size());
            for (int i = 0; i < datas.size(); i++) {
                hospitals.add(datas.get(i));
                Log.d(TAG, "setDataToAdapter2: " + datas.get(i).getEmail());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setHospitalClickListener(HospitalClickListener hospitalClickListener) {
        this.hospitalClickListener = hospitalClickListener;
    }

    @Override
    public int getItemCount() {
        if (hospitals != null) {
            return hospitals.size();
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(HospitalViewHolder holder, final int position) {

        try {
            // Any exception while binding, such as a null entry whose email cannot be read, is
            // printed and leaves the row showing whatever a reused holder last held.
            final PersonalInfo hospital = hospitals.get(position);
            // The text shown as the name is the entry's email value.
            String hospitalName = hospital.getEmail();
            holder.hospitalName.setText(hospitalName);

            holder.bookNowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener must be set before a tap; this call runs outside the try block
                    // and has no null check.
                    hospitalClickListener.onHospitalSelected(hospital);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public HospitalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_hospital, parent, false);
        return new HospitalViewHolder(view);
    }

    /**
     * Taps are handled by the listener that onBindViewHolder sets on the book button, not by this
     * holder's onClick.
     */
    public class HospitalViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private CustomFontTextView hospitalName;
        private CustomFontButton bookNowButton;

        public HospitalViewHolder(View itemView) {
            super(itemView);
            bookNowButton = (CustomFontButton) itemView.findViewById(R.id.bookNow);
            hospitalName = (CustomFontTextView) itemView.findViewById(R.id.tvHospitalName);
        }

        @Override
        public void onClick(View v) {

        }
    }

    public interface HospitalClickListener {
        void onHospitalSelected(PersonalInfo hospital);
    }
}
