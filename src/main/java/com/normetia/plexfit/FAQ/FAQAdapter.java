/*
 * Binds FAQItem entries to rows inflated from faq_row_layout, with the question and the answer in
 * two text views. Because it extends the raw RecyclerView.Adapter, the two overrides only forward
 * to newViewHolder and bind. The bind call casts to the nested ViewHolder, which is the only
 * holder type this adapter creates.
 */
package com.normetia.plexfit.FAQ;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.normetia.plexfit.R;

import java.util.List;

public class FAQAdapter extends RecyclerView.Adapter {
    /**
     * Kept by reference, so changes made to the passed list show up in later binds; nothing here
     * calls notify on a change.
     */
    private List<FAQItem> items;

    public FAQAdapter(List<FAQItem> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns FAQAdapter.ViewHolder.
        bind((ViewHolder) holder, position);
    }

    public void bind(FAQAdapter.ViewHolder viewHolder, int position) {
        viewHolder.questionView.setText(items.get(position).getQuestion());
        viewHolder.answerView.setText(items.get(position).getAnswer());
    }

    /**
     * The view type is not used.
     */
    public FAQAdapter.ViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.faq_row_layout, parent, false);

        return new FAQAdapter.ViewHolder(rowView);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView questionView;
        public TextView answerView;

        /**
         * Looks up both text views once per row, so bind can reuse them.
         */
        public ViewHolder(View view) {
            super(view);
            this.questionView = (TextView) view.findViewById(R.id.faq_question);
            this.answerView = (TextView) view.findViewById(R.id.faq_answer);
        }
    }
}
