/*
 * Shows DashboardItem entries as home_list_sub_item rows, each with a name and an image loaded
 * through Glide using the stored access token as an authorization header. The adapter owns its
 * list, which starts empty and grows only through addItems, and addItems does not notify
 * RecyclerView. A row is enabled only when the constructor's clickable flag is true and the item
 * status is 0 or 1. Enabled rows are fully opaque and their name, background and icon all forward
 * taps to the listener; other rows are dimmed to half opacity with their tap listeners removed.
 * Exceptions in addItems and in binding are caught and printed.
 */
package com.zenvinix.mobile.podibusiness.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.zenvinix.mobile.podibusiness.PayMasterApplication;
import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.model.DashboardItem;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.util.ArrayList;

public class HomeListAdapter extends RecyclerView.Adapter<HomeListAdapter.HomeViewHolder>
{
	private static String TAG = HomeListAdapter.class.getSimpleName();

	Context context;
	private SharedPreferences prefs;
	private OnHomeItemClickListener listener;

	private ArrayList<DashboardItem> items;
	/**
	 * Fixed at construction; if false, every row is dimmed whatever its status.
	 */
	private boolean clickable;

	public HomeListAdapter(Context ctx, boolean clickable)
	{
		context = ctx;
		this.clickable = clickable;
		// Preferences come from the application instance rather than ctx; they are read for the
		// access token on each image load.
		prefs = PayMasterApplication.getInstance().getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
		items = new ArrayList<>();
	}

	/**
	 * Copies entries one at a time into the adapter's own list; a null argument throws inside the
	 * try, so nothing is added and the trace is printed.
	 */
	public void addItems(ArrayList<DashboardItem> itemList) {

		try {
			Log.d(TAG, "setDataToAdapter1: "+itemList.size());

			for (int i = 0; i < itemList.size(); i++) {
				items.add(itemList.get(i));
				Log.d(TAG, "setDataToAdapter2: "+itemList.get(i).getName());
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	public void setListener(OnHomeItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public int getItemCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public void onBindViewHolder(HomeViewHolder holder, int position)
	{
		// A failure anywhere in binding is printed and leaves the row partly bound.
		try {

			final DashboardItem item = items.get(position);
			Log.d(TAG, "objectcheck1: "+item.getName());
			Log.d(TAG, "objectcheck2: "+item.getId());
			String name = item.getName();
			holder.nameText.setText(name);

			// Load the item image, sending the stored access token as authorization header
			String imageId = item.getImageId();
			// The image is requested only for a non-null id that is neither empty nor the text
			// "null"; otherwise typeIcon is left untouched.
			if(imageId != null && !imageId.equalsIgnoreCase("") && !imageId.equalsIgnoreCase("null"))
			{
				// URL is BASE_URL, then GET_PROFILE_IMAGE, then the image id, with an empty header
				// value when no token is stored.
				String url = PaymasterConstants.BASE_URL +	PaymasterConstants.GET_PROFILE_IMAGE + imageId;

				LazyHeaders.Builder requestHeaders = new LazyHeaders.Builder();
				requestHeaders.addHeader(PaymasterConstants.AUTHORIZATION, prefs.getString(PaymasterConstants.ACCESS_TOKEN, ""));

				LazyHeaders authToken = requestHeaders.build();

				GlideUrl completeurl = new GlideUrl(url, authToken);
				CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
				circularProgressDrawable.setStrokeWidth(8f);
				circularProgressDrawable.setCenterRadius(10f);
				circularProgressDrawable.start();
				Glide.with(context)
					.load(completeurl)
					.apply(new RequestOptions().placeholder(circularProgressDrawable))
					.into(holder.typeIcon);
			}

			// Only items with status 0 or 1 are enabled, and only when the adapter is clickable
			if (clickable && (item.getStatus() == 1 || item.getStatus() == 0))
			{
				holder.nameText.setAlpha(1f);
				holder.typeIcon.setAlpha(1f);
				// All three views call the same listener, which must be set before the user taps,
				// since it is not checked for null.
				holder.nameText.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {

						listener.onItemSelected(item);
					}
				});
				holder.backgroundLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {

						listener.onItemSelected(item);
					}
				});
				holder.typeIcon.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {

						listener.onItemSelected(item);
					}
				});
			}else
			{
				// For example, status 2 lands here. Listeners are set to null so a reused holder
				// that was enabled earlier stops responding.
				holder.nameText.setAlpha(0.5f);
				holder.typeIcon.setAlpha(0.5f);
				holder.nameText.setOnClickListener(null);
				holder.backgroundLayout.setOnClickListener(null);
				holder.typeIcon.setOnClickListener(null);
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public HomeViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
	{
		View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.home_list_sub_item, viewGroup, false);
		HomeViewHolder vh = new HomeViewHolder(v);
		return vh;
	}

	public class HomeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private CustomFontTextView nameText;
		private AppCompatImageView typeIcon;
		private LinearLayout backgroundLayout;

		public HomeViewHolder(View itemView) {
			super(itemView);
			nameText = (CustomFontTextView) itemView.findViewById(R.id.tvHospitalName);
			typeIcon = (AppCompatImageView) itemView.findViewById(R.id.ivType);
			backgroundLayout = (LinearLayout) itemView.findViewById(R.id.llBackground);
		}

		@Override
		public void onClick(View v) {

		}
	}

	public interface OnHomeItemClickListener {

		void onItemSelected(DashboardItem item);
	}
}
