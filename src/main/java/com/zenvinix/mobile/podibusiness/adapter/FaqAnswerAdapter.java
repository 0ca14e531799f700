/*
 * Shows a list of FaqAnswer items in a RecyclerView, one inflated item_faq_answer row per entry,
 * with the text picked by a language code stored in the app's shared preferences.
 * onCreateViewHolder builds a holder that caches the text view, and onBindViewHolder reads the
 * current language and writes the matching answer into it. setAnswers swaps the whole list and
 * redraws every row.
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
import com.zenvinix.mobile.podibusiness.model.FaqAnswer;
import com.zenvinix.mobile.podibusiness.util.PaymasterConstants;

import java.util.List;

public class FaqAnswerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = FaqAnswerAdapter.class.getSimpleName();

    /**
     * Stored by reference as passed in. getItemCount and onBindViewHolder use it directly, so it
     * must not be null.
     */
    private List<FaqAnswer> answers;
    private Context context;

    public FaqAnswerAdapter(Context context, List<FaqAnswer> answers, int position) {
        this.context = context;
        this.answers = answers;
    }

    @Override
    public int getItemCount() {
        return this.answers.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        FaqAnswer answer = answers.get(position);
        FaqAnswerViewHolder vh = (FaqAnswerViewHolder) viewHolder;

        SharedPreferences sp = context.getSharedPreferences(PaymasterConstants.PAYMASTER_SHARED_PREF, Context.MODE_PRIVATE);
        // Read on every bind, so a changed setting shows after the next rebind. 16 gives
        // getAnswerSi, 17 gives getAnswerTa, and 15 or any other value gives getAnswerEn.
        int language = sp.getInt("SELECTED_LANGUAGE", 15);

        if (language == 16) {
            vh.answerView.setText(answer.getAnswerSi());
        } else if (language == 17) {
            vh.answerView.setText(answer.getAnswerTa());
        } else {
            vh.answerView.setText(answer.getAnswerEn());
        }
    }

    @Override
    public FaqAnswerAdapter.FaqAnswerViewHolder onCreateViewHolder(ViewGroup vg, int p2) {
        View answerRV = LayoutInflater.from(vg.getContext())
                .inflate(R.layout.item_faq_answer, vg, false);

        return new FaqAnswerViewHolder(answerRV);
    }

    public void setAnswers(List<FaqAnswer> answers) {
        this.answers = answers;
        this.notifyDataSetChanged();
    }

    public class FaqAnswerViewHolder extends RecyclerView.ViewHolder {
        LinearLayout backgroundLayout;
        CustomFontTextView answerView;

        public FaqAnswerViewHolder(View answerCard) {
            super(answerCard);

            this.backgroundLayout = (LinearLayout) answerCard.findViewById(R.id.llBackground);
            // The answer text goes into the view with id tvQuestion, the same id the question rows
            // use.
            this.answerView = (CustomFontTextView) answerCard.findViewById(R.id.tvQuestion);
        }
    }
}
