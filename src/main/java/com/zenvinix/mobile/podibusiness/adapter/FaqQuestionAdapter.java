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
import com.zenvinix.mobile.podibusiness.model.FaqSearchResult;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.util.List;

/**
 * questions must be non-null from construction on, since the count reads it directly.
 */
public class FaqQuestionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = FaqQuestionAdapter.class.getSimpleName();

    private Context context;
    private List<FaqSearchResult> questions;

    private OnQuestionClickListener listener;

    public FaqQuestionAdapter(Context context, List<FaqSearchResult> questions, int position) {
        this.context = context;
        this.questions = questions;
    }

    //callback invoked when a question item is tapped
    public interface OnQuestionClickListener {
        public void onQuestionClick(FaqSearchResult question);
    }

    public void setListener(OnQuestionClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.questions.size();
    }

    @Override
    public long getItemId(int position) {
        // delegates to the default, so rows have no stable ids.
        return super.getItemId(position);
    }

    //binds the question text and click listener to the view holder
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final FaqSearchResult question = questions.get(position);
        FaqQuestionViewHolder vh = (FaqQuestionViewHolder) viewHolder;

        //checks shared preference for language value to set corresponding text to current view holder
        SharedPreferences sp = context.getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        // the language is read on every bind, so a change shows on the next rebind. 16 selects the
        // getTitleSi text and 17 the getTitleTa text. Any other value, including the default 15, selects
        // getTitleEn.
        int language = sp.getInt("SELECTED_LANGUAGE", 15);

        if (language == 16) {
            vh.questionView.setText(question.getQuestion().getTitleSi());
        } else if (language == 17) {
            vh.questionView.setText(question.getQuestion().getTitleTa());
        } else {
            vh.questionView.setText(question.getQuestion().getTitleEn());
        }

        vh.backgroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the listener must be set before a row is tapped.
                listener.onQuestionClick(question);
            }
        });
    }

    //inflates the question item layout
    @Override
    public FaqQuestionAdapter.FaqQuestionViewHolder onCreateViewHolder(ViewGroup vg, int p2) {
        View questionRV = LayoutInflater.from(vg.getContext())
                .inflate(R.layout.item_faq_question, vg, false);
        return new FaqQuestionViewHolder(questionRV);
    }

    //replaces the list and refreshes the view
    public void setQuestions(List<FaqSearchResult> questions) {
        this.questions = questions;
        this.notifyDataSetChanged();
    }

    //holds the views of a question item
    public class FaqQuestionViewHolder extends RecyclerView.ViewHolder {
        LinearLayout backgroundLayout;
        CustomFontTextView questionView;

        public FaqQuestionViewHolder(View questionCard) {
            super(questionCard);
            this.backgroundLayout = (LinearLayout) questionCard.findViewById(R.id.llBackground);
            this.questionView = (CustomFontTextView) questionCard.findViewById(R.id.tvQuestion);
        }
    }
}
