/*
 * Lists LookupItem descriptions as radio-button rows in a RecyclerView and hands the tapped item
 * to a TextItemClickListener. The constructor's list is held by reference and no method here
 * replaces it, so item count and binding follow that list object. Binding sets only the row text
 * and its click handler. setListener must run before rows can be tapped, since the handler calls
 * the listener directly.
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
import com.zenvinix.mobile.podibusiness.model.LookupItem;

import java.util.List;

public class TextListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = TextListAdapter.class.getSimpleName();

    /**
     * Read when a row is tapped, without a null check.
     */
    private TextItemClickListener listener;

    private List<LookupItem> items;

    public TextListAdapter(Context context, List<LookupItem> items) {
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
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int holderPosition) {
        TextViewHolder viewHolder = (TextViewHolder) holder;
        final LookupItem item = items.get(holderPosition);

        viewHolder.textView.setText(item.getDescription());
        viewHolder.textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(item);
            }
        });
    }

    @Override
    public TextViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_update_with_list, viewGroup, false);
        TextViewHolder viewHolder = new TextViewHolder(v);
        return viewHolder;
    }

    public void setListener(TextItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * The radio button with id title is held under the name textView and carries the item's
     * description.
     */
    public class TextViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout headerBackground;
        private AppCompatRadioButton textView;

        public TextViewHolder(View v) {
            super(v);
            headerBackground = (LinearLayout) v.findViewById(R.id.llHeaderBackground);
            textView = (AppCompatRadioButton) v.findViewById(R.id.title);
        }
    }

    public interface TextItemClickListener {
        void onItemClick(LookupItem item);
    }
}
