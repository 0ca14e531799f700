/*
 * Lists Reference entries as tappable rows showing each entry's reference text and reports the
 * tapped entry to one registered listener. appendItems adds batches of entries to the end of the
 * existing list in place and redraws, so rows accumulate rather than being replaced. A tap on the
 * row's header layout triggers the listener.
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
import com.zenvinix.mobile.podibusiness.model.Reference;

import java.util.List;

public class ScopeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private static final String TAG = ScopeAdapter.class.getSimpleName();
    /**
     * The same list object the constructor received; appendItems adds to it, so the caller's list
     * grows too.
     */
    private List<Reference> items;
    private OnScopeClickListener listener;

    public class ScopeViewHolder extends RecyclerView.ViewHolder {
        private CustomFontTextView titleView;
        private LinearLayout headerBackground;

        public ScopeViewHolder(View view) {
            super(view);
            headerBackground = (LinearLayout) view.findViewById(R.id.llHeaderBackground);
            titleView = (CustomFontTextView) view.findViewById(R.id.title);
        }
    }

    public interface OnScopeClickListener {
        void onScopeClick(Reference reference);
    }

    /**
     * Set before rows can be tapped, since the click handler calls the listener without a check.
     */
    public void setListener(OnScopeClickListener listener) {
        this.listener = listener;
    }

    public ScopeAdapter(Context context, List<Reference> items) {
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
        ScopeViewHolder viewHolder = (ScopeViewHolder) holder;
        final Reference reference = items.get(position);
        viewHolder.titleView.setText(reference.getReference());
        // Reset on each bind so a recycled row reports the reference now at its position.
        viewHolder.headerBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onScopeClick(reference);
            }
        });
    }

    /**
     * New entries go after existing ones in their given order; an empty batch leaves the rows
     * unchanged but still triggers a redraw.
     */
    public void appendItems(List<Reference> newItems) {
        items.addAll(newItems);
        this.notifyDataSetChanged();
    }

    @Override
    public ScopeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_insurance_scope, parent, false);

        return new ScopeViewHolder(view);
    }
}
