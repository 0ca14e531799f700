/*
 * Shows a list of PersonalInfo entries, one row each with the first name and a nested vertical
 * list run by its own HospitalAdapter. Entries are appended through setDataToAdapter, which casts
 * an untyped argument to a list and does not notify RecyclerView. A pick in the nested list
 * arrives at onHospitalSelected and is forwarded to the ChannelClickListener set with setListener,
 * so setListener must run before any pick. The constructor keeps the context because each view
 * holder needs it to build its nested adapter and layout manager.
 */
package com.zenvinix.mobile.podibusiness.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.podibusiness.PayMasterApplication;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.model.PersonalInfo;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.util.ArrayList;

public class ChannelAgainAdapter extends RecyclerView.Adapter<ChannelAgainAdapter.ChannelViewHolder> {

    private static String TAG = ChannelAgainAdapter.class.getSimpleName();
    /**
     * Starts empty in the constructor and only grows through setDataToAdapter.
     */
    private ArrayList<PersonalInfo> items;
    private ChannelClickListener listener;
    Context context;
    private HospitalAdapter hospitalAdapter;

    public interface ChannelClickListener {
        void onItemClick(PersonalInfo item);
    }

    public ChannelAgainAdapter(Context context) {
        this.context = context;
        PayMasterApplication.getInstance().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        items = new ArrayList<>();
    }

    @Override
    public void onBindViewHolder(@NonNull ChannelAgainAdapter.ChannelViewHolder holder, int position) {
        try {
            // A bad position throws here; the catch prints it and skips the rest of the bind.
            final PersonalInfo item = items.get(position);
            String firstName = item.getFirstName();
            item.getLastName();
            item.getEmail();
            // Only the first name is shown in the row.
            holder.nameText.setText(firstName);
            // Each bind passes a newly created list to addHospitals and then notifies the nested
            // adapter; what the nested list shows after that is up to HospitalAdapter.
            ArrayList<PersonalInfo> arrayList = new ArrayList<>();
            holder.hospitalAdapter.addHospitals(arrayList);
            holder.hospitalAdapter.notifyDataSetChanged();
            // The handler is replaced on every bind, so a recycled holder always forwards through
            // this adapter's current listener.
            holder.hospitalAdapter.setHospitalClickListener(new HospitalAdapter.HospitalClickListener() {
                @Override
                public void onHospitalSelected(PersonalInfo hospital) {
                    // Forwards the PersonalInfo picked in the nested list, not the row's own item.
                    listener.onItemClick(hospital);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public ChannelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.channel_again_adapter_item, parent, false);
        return new ChannelViewHolder(itemView);
    }

    public void setDataToAdapter(Object data) {
        try {
            // Unchecked cast of the argument. A null or non-ArrayList argument throws, the catch
            // prints it, and nothing is added.
            @SuppressWarnings("unchecked") ArrayList<PersonalInfo> SportsCategoryList = (ArrayList<PersonalInfo>) data;
            Log.d(TAG, "setDataToAdapter1: " + SportsCategoryList.size());
            // Appends in order and keeps duplicates.
            for (int i = 0; i < SportsCategoryList.size(); i++) {
                this.items.add(SportsCategoryList.get(i));
                Log.d(TAG, "setDataToAdapter2: " + SportsCategoryList.get(i).getFirstName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setListener(ChannelClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    public class ChannelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView nameText;
        private RecyclerView hospitalsList;
        private HospitalAdapter hospitalAdapter;

        public ChannelViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.nameTv);
            hospitalsList = itemView.findViewById(R.id.rvHospitalsList);
            // Each holder owns one HospitalAdapter built from the outer context; the holder keeps
            // it for as long as it is recycled.
            hospitalAdapter = new HospitalAdapter(context);
            // Vertical, non-reversed layout for the nested list.
            hospitalsList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
            hospitalsList.setAdapter(hospitalAdapter);
        }

        @Override
        public void onClick(View v) {
        }
    }
}
