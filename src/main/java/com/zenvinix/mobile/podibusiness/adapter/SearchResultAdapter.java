/*
 * Lists Section objects, showing for each one a header's first name and phone and a nested
 * vertical RecyclerView of its hospitals driven by a HospitalSearchAdapter. A tap on a hospital
 * inside a row becomes a new Section holding that row's header and only the tapped hospital, which
 * is passed to SearchResultClickListener. addItems and setItems both append to the list and
 * neither notifies the RecyclerView; clearItems swaps in an empty list. Rows are marked
 * non-recyclable when bound, so each row keeps the nested adapter it was created with.
 */
package com.zenvinix.mobile.podibusiness.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.podibusiness.PayMasterApplication;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.model.Hospital;
import com.zenvinix.mobile.podibusiness.model.Section;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.util.ArrayList;

public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.SearchResultViewHolder> {
    private static String TAG = SearchResultAdapter.class.getSimpleName();
    private SearchResultClickListener listener;
    private ArrayList<Section> items;
    Context context;
    /**
     * Reassigned each time a holder is created, so it refers only to the nested adapter of the
     * most recently created row.
     */
    private HospitalSearchAdapter hospitalAdapter;

    /**
     * Starts with an empty list so getItemCount returns 0 before any sections are added.
     */
    public SearchResultAdapter(Context mContext) {
        this.context = mContext;
        PayMasterApplication.getInstance().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        items = new ArrayList<>();
    }

    @Override
    public SearchResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result_adapter_item, parent, false);
        return new SearchResultViewHolder(mView);
    }

    public class SearchResultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private TextView nameTv, specialtyTv;
        private RecyclerView hospitalsList;
        private RelativeLayout itemBackground;

        public SearchResultViewHolder(View itemView) {
            super(itemView);

            nameTv = itemView.findViewById(R.id.nameTv);
            itemBackground = itemView.findViewById(R.id.itembg);
            specialtyTv = itemView.findViewById(R.id.specialtyTV);
            hospitalsList = itemView.findViewById(R.id.rvHospitalsList);

            // Each holder gets its own nested adapter and vertical layout manager. The bind reads
            // the adapter back from the holder's list rather than from the shared field.
            hospitalAdapter = new HospitalSearchAdapter(context);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context,LinearLayoutManager.VERTICAL, false);
            hospitalsList.setLayoutManager(layoutManager);
            hospitalsList.setAdapter(hospitalAdapter);


        }

        @Override
        public void onClick(View v) {

        }
    }

    /**
     * Appends every section in order and keeps duplicates. A null argument throws, and nothing
     * catches it here.
     */
    public void addItems(ArrayList<Section> sectionList) {
        items.addAll(sectionList);
    }

    /**
     * Puts a fresh empty list in place, leaving the old one unchanged for any holder of it.
     */
    public void clearItems() {
        items = new ArrayList<>();
    }

    @Override
    public void onBindViewHolder(SearchResultViewHolder holder, final int position) {
        try {

            // A non-recyclable holder is never rebound to another section, so its nested hospital
            // adapter never mixes hospitals from two sections.
            holder.setIsRecyclable(false);


            final Section section = items.get(position);
            Log.d(TAG, "Adapter1: "+section.getItems().size());
            String name = section.getHeader().getFirstName();
            // The second text view shows the header's phone value.
            String specialty = section.getHeader().getPhone();
            section.getHeader().getNic();

            holder.nameTv.setText(name);
            holder.specialtyTv.setText(specialty);

            Log.d(TAG, "Adapter2: "+section.getItems().size());
            // Uses this holder's own nested adapter, gives it this section's hospitals and
            // refreshes it.
            HospitalSearchAdapter hospitalAdapter = (HospitalSearchAdapter) holder.hospitalsList.getAdapter();
            hospitalAdapter.addHospitals(section.getItems());
            hospitalAdapter.notifyDataSetChanged();
            Log.d(TAG, "Adapter3: "+section.getItems().size());

            // Wraps the tapped hospital in a one-element list, so the listener gets this row's
            // header with that single hospital.
            hospitalAdapter.setListener(new HospitalSearchAdapter.OnHospitalClickListener() {
                @Override
                public void onHospitalSelected(Hospital hospital) {
                    ArrayList<Hospital> hospitalList = new ArrayList<>();
                    hospitalList.add(hospital);
                    listener.onItemClick(new Section(section.getHeader(),hospitalList));
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }


    }
    /**
     * Despite its name, appends each section to the existing items and keeps them. If a later
     * section has a null header, the exception after its add is caught: that section and the
     * earlier ones stay added, and the rest are skipped.
     */
    public void setItems(ArrayList<Section> sectionArrayList) {
        try {
            Log.d(TAG, "setDataToAdapter1: "+sectionArrayList.size());

            for (int i = 0; i < sectionArrayList.size(); i++) {

            this.items.add( sectionArrayList.get(i));

                Log.d(TAG, "setDataToAdapter2: "+sectionArrayList.get(i).getHeader().getFirstName());

            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void setListener(SearchResultClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }
    public interface SearchResultClickListener {
        void onItemClick(Section sectionDetail);
    }

}
