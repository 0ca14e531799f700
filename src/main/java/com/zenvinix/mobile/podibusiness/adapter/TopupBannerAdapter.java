/*
 * Binds a list of Banner objects to question rows inflated from item_faq_question, picks each
 * row's text from a language code in the shared preferences, and reports taps through
 * FaqClickListener. The host builds the adapter with the list and sets the listener before rows
 * can be tapped. It may later swap the list with setFaqs, which redraws every row. Each bind reads
 * the language again, so the row text follows the current setting.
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
import com.zenvinix.mobile.podibusiness.model.Banner;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.util.List;

/**
 * Lists Banner entries as FAQ questions, showing the title that matches the stored language code.
 */
public class TopupBannerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = TopupBannerAdapter.class.getSimpleName();
    /**
     * Used only to open the shared preferences during binding.
     */
    private Context context;
    private List<Banner> faqs;
    private FaqClickListener faqClickListener;

    /**
     * faqs must not be null, because getItemCount calls size on it directly.
     */
    public TopupBannerAdapter(Context context, List<Banner> faqs, int selectedIndex) {
        this.context = context;
        this.faqs = faqs;
    }

    public void setFaqClickListener(FaqClickListener faqClickListener) {
        this.faqClickListener = faqClickListener;
    }

    @Override
    public int getItemCount() {
        // The row count always follows the current list reference, including one swapped in by
        // setFaqs.
        return faqs.size();
    }

    @Override
    public long getItemId(int position) {
        // Delegates to RecyclerView.Adapter, which, without stable ids, gives RecyclerView.NO_ID
        // for every position.
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder1, int position) {

        final Banner faq = faqs.get(position);

        // The cast holds because onCreateViewHolder only ever creates FaqViewHolder instances.
        final FaqViewHolder holder = (FaqViewHolder) holder1;

        SharedPreferences sharedPreferences = context.getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        // The language is read on every bind, so a changed setting shows on the next redraw. Code
        // 16 uses getTitleSi, 17 uses getTitleTa, and 15 (the default) or any other value uses
        // getTitleEn.
        int languageCode = sharedPreferences.getInt("SELECTED_LANGUAGE", 15);
        if (languageCode == 16) {
            holder.questionText.setText(faq.getTitleSi());
        } else if (languageCode == 17) {
            holder.questionText.setText(faq.getTitleTa());
        } else {
            holder.questionText.setText(faq.getTitleEn());
        }

        // A new listener is set on every bind and captures this position's banner, so a recycled
        // row reports the banner it now shows.
        holder.questionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A listener must be set before a question is tapped.
                faqClickListener.onFaqSelected(faq);
            }
        });

    }

    @Override
    public FaqViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        // Inflating against the parent with attachToRoot false keeps the parent's layout
        // parameters and leaves attaching the row to the RecyclerView.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_faq_question, viewGroup, false);

        return new FaqViewHolder(view);
    }

    /**
     * Replaces the list reference and redraws all rows.
     */
    public void setFaqs(List<Banner> faqs) {
        this.faqs = faqs;
        // No per-item change is reported, so every visible row is rebound and reads the language
        // again.
        notifyDataSetChanged();
    }


    public class FaqViewHolder extends RecyclerView.ViewHolder {

        LinearLayout questionContainer;
        CustomFontTextView questionText;

        public FaqViewHolder(View view) {
            super(view);
            // The casts require llBackground to be a LinearLayout and tvQuestion a
            // CustomFontTextView in the row layout.
            questionContainer = (LinearLayout) view.findViewById(R.id.llBackground);
            questionText = (CustomFontTextView) view.findViewById(R.id.tvQuestion);
        }
    }

    public interface FaqClickListener {
        void onFaqSelected(Banner faq);
    }

}
