/*
 * Lists PageRequest entries as tappable rows titled with each entry's filter value and forwards a
 * tap to one registered listener. A tap anywhere on the row's header layout calls the listener
 * with the entry and its sortBy value as the type. setItems replaces the list and redraws all
 * rows.
 */
package com.zenvinix.mobile.podibusiness.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.model.PageRequest;

import java.util.List;

public class PolicyDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private static final String TAG = PolicyDetailsAdapter.class.getSimpleName();
    /**
     * Read by position on each bind; setItems swaps this reference without copying.
     */
    private List<PageRequest> items;
    private OnPolicyClickListener listener;

    public class PolicyDetailsViewHolder extends RecyclerView.ViewHolder {
        private CustomFontTextView titleView;
        private LinearLayout headerBackground;

        public PolicyDetailsViewHolder(View view) {
            super(view);
            headerBackground = (LinearLayout) view.findViewById(R.id.llHeaderBackground);
            titleView = (CustomFontTextView) view.findViewById(R.id.title);
        }
    }

    public interface OnPolicyClickListener {
        void onPolicyClick(PageRequest item, String type);
    }

    /**
     * Register before rows can be tapped, since the click handler calls the listener without a
     * check.
     */
    public void setListener(OnPolicyClickListener listener) {
        this.listener = listener;
    }

    public PolicyDetailsAdapter(Context context, List<PageRequest> items) {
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
        // Holders only come from onCreateViewHolder, so this cast matches the single view type.
        PolicyDetailsViewHolder viewHolder = (PolicyDetailsViewHolder) holder;
        final PageRequest policy = items.get(position);
        viewHolder.titleView.setText(policy.getFilter());
        // Attached to the whole header layout, not just the title, and reset on every bind so a
        // recycled row reports the entry now at its position.
        viewHolder.headerBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPolicyClick(policy, policy.getSortBy());
            }
        });
    }

    @Override
    public PolicyDetailsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_insurance_policy_details, parent, false);

        return new PolicyDetailsViewHolder(view);
    }

    public void setItems(List<PageRequest> items) {
        this.items = items;
        // Full redraw; no per-item change notice is sent.
        this.notifyDataSetChanged();
    }
}
