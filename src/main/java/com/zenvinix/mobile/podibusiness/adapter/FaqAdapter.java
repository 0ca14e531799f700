/*
 * Shows a list of FaqContent items as rows inflated from item_faq_question, each row showing only
 * the item's question text. onCreateViewHolder builds a FaqViewHolder that holds the row's layout
 * and text view. onBindViewHolder fills it, choosing the question text from a language value
 * stored in shared preferences. Taps go to the FaqClickListener set through
 * setOnItemClickListener, which must be set before any row is tapped because the click handler
 * calls it directly.
 */
package com.zenvinix.mobile.podibusiness.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvinix.mobile.podibusiness.R;
import com.zenvinix.mobile.podibusiness.custom.CustomFontTextView;
import com.zenvinix.mobile.podibusiness.model.FaqContent;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.util.List;

public class FaqAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = FaqAdapter.class.getSimpleName();

    private Context context;
    private List<FaqContent> items;
    private FaqClickListener listener;


    /**
     * Keeps the context, which is used on every bind to open shared preferences, and holds the
     * caller's list by reference rather than copying it.
     */
    public FaqAdapter(Context context, List<FaqContent> items, int selectedLanguage) {
        this.context = context;
        this.items = items;

    }

    @Override
    public int getItemCount() {
        // The list must be non-null here, both from the constructor and from setItems.
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final FaqContent faqContent = items.get(position);
        FaqViewHolder viewHolder = (FaqViewHolder) holder;

        // The preference is read on every bind rather than once, so a changed language shows as
        // soon as rows are rebound; 15 is returned when the key is absent.
        SharedPreferences sp = context.getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        int language = sp.getInt("SELECTED_LANGUAGE",15);

        // Only the stored value 17 uses getQuestionTa; 15, and every other value, falls through to
        // getQuestionEn.
        if (language != 15) {
            if (language == 17) {
                viewHolder.questionTv.setText(faqContent.getQuestion().getQuestionTa());
            } else {
                viewHolder.questionTv.setText(faqContent.getQuestion().getQuestionEn());
            }
        } else {
            viewHolder.questionTv.setText(faqContent.getQuestion().getQuestionEn());
        }

        // A new listener is attached on every bind and captures this position's item, so a
        // recycled holder never reports the item it showed before.
        viewHolder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(faqContent);
            }
        });
    }


    @Override
    public FaqViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_faq_question, parent, false);
        return new FaqViewHolder(mView);
    }

    /**
     * Created once per inflated row, so binds reuse these view lookups instead of searching the
     * layout each time.
     */
    public class FaqViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layout;
        CustomFontTextView questionTv;


        public FaqViewHolder(View mView) {
            super(mView);
            layout = mView.findViewById(R.id.llBackground);
            questionTv = mView.findViewById(R.id.tvQuestion);

        }
    }

    /**
     * Swaps in the new list by reference and redraws every row, since no per-item change is worked
     * out.
     */
    public void setItems(List<FaqContent> items) {
        this.items = items;
        notifyDataSetChanged();
    }


    public void setOnItemClickListener(final FaqClickListener listener) {
        this.listener = listener;
    }

    public interface FaqClickListener {
        void onItemClick(FaqContent item);
    }
}
