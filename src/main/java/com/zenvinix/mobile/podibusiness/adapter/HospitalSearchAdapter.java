/*
 * Lists Hospital search results as search_result_adapter_hospital_item rows, showing each
 * hospital's name and a Book button that hands that hospital to the listener. The adapter owns its
 * list, which starts empty and grows only through addHospitals without notifying RecyclerView.
 * Exceptions in adding and binding are caught and printed. Bound holders are marked
 * non-recyclable.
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
import com.zenvinix.mobile.podibusiness.model.Hospital;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.util.ArrayList;

public class HospitalSearchAdapter extends RecyclerView.Adapter<HospitalSearchAdapter.HospitalViewHolder>
{
	private static String TAG = HospitalSearchAdapter.class.getSimpleName();

	private OnHospitalClickListener listener;

	private ArrayList<Hospital> hospitals;

	public HospitalSearchAdapter(Context ctx)
	{
		PayMasterApplication.getInstance().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
		// Owned by the adapter and filled only through addHospitals.
		hospitals = new ArrayList<>();
	}

	/**
	 * Appends copies of the references one by one; a null list throws inside the try, so nothing
	 * is added; the caller must notify RecyclerView afterwards.
	 */
	public void addHospitals(ArrayList<Hospital> list) {

		try {
			Log.d(TAG, "setDataToAdapter1: "+list.size());
			for (int i = 0; i < list.size(); i++) {
				hospitals.add(list.get(i));
				Log.d(TAG, "setDataToAdapter2: "+list.get(i).getName());
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	public void setListener(OnHospitalClickListener listener) {
		this.listener = listener;
	}

	@Override
	public int getItemCount() {
		return hospitals != null ? hospitals.size() : 0;
	}

	@Override
	public void onBindViewHolder(HospitalViewHolder holder, int position)
	{
		try {

			// Marking the holder non-recyclable keeps RecyclerView from putting it back in its
			// pool for reuse at other positions.
			holder.setIsRecyclable(false);

			final Hospital hospital = hospitals.get(position);
			Log.d(TAG, "objectcheck1: "+hospital.getName());
			Log.d(TAG, "objectcheck2: "+hospital.getAddress());
			String name = hospital.getName();
			holder.nameText.setText(name);

			// A fresh listener is set on every bind, so the button always reports the hospital at
			// this position; the adapter listener must be set before any tap.
			holder.bookButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {

					listener.onHospitalSelected(hospital);
				}
			});

		} catch (Exception e){
			e.printStackTrace();
		}


	}

	@Override
	public HospitalViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
	{
		// attachToRoot is false because RecyclerView attaches the row itself.
		View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.search_result_adapter_hospital_item, viewGroup, false);
		HospitalViewHolder vh = new HospitalViewHolder(v);
		return vh;
	}

	public class HospitalViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private CustomFontTextView nameText;
		private CustomFontButton bookButton;

		public HospitalViewHolder(View itemView) {
			super(itemView);
			bookButton = (CustomFontButton) itemView.findViewById(R.id.bookNow);
			nameText = (CustomFontTextView) itemView.findViewById(R.id.tvHospitalName);
		}

		@Override
		public void onClick(View v) {

		}
	}

	public interface OnHospitalClickListener {

		void onHospitalSelected(Hospital hospital);
	}
}
