/*
 * Lists Credentials items as radio-button rows in a RecyclerView, using each item's getPassword
 * value as the row label, and reports the tapped item to a TitleItemClickListener. The
 * constructor's list is held by reference and no method here replaces it, so count and binding
 * follow that list object. Binding sets only the label and click handler. setListener must be
 * called before rows can be tapped, since the handler calls the listener directly.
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
import com.zenvinix.mobile.podibusiness.model.Credentials;

import java.util.List;

public class TitleListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = TitleListAdapter.class.getSimpleName();

    /**
     * Read at tap time by each row's click handler, without a null check.
     */
    private TitleItemClickListener listener;

    private List<Credentials> items;

    public TitleListAdapter(Context context, List<Credentials> items) {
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
        TitleViewHolder viewHolder = (TitleViewHolder) holder;
        final Credentials item = items.get(holderPosition);

        viewHolder.titleRadio.setText(item.getPassword());
        viewHolder.titleRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(item);
            }
        });
    }

    @Override
    public TitleViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_update_with_list, viewGroup, false);
        TitleViewHolder viewHolder = new TitleViewHolder(v);
        return viewHolder;
    }

    public void setListener(TitleItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Caches the header layout and the radio button looked up by id from the inflated row.
     */
    public class TitleViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout headerBackground;
        private AppCompatRadioButton titleRadio;

        public TitleViewHolder(View v) {
            super(v);
            headerBackground = (LinearLayout) v.findViewById(R.id.llHeaderBackground);
            titleRadio = (AppCompatRadioButton) v.findViewById(R.id.title);
        }
    }

    public interface TitleItemClickListener {
        void onItemClick(Credentials item);
    }
}
