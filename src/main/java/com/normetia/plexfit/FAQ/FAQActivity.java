/*
 * Shows the fixed FAQ entries as a vertical list of question-and-answer rows, and sets the
 * "pref_switching_app" preference to true when the activity is destroyed.
 */
package com.normetia.plexfit.FAQ;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.normetia.plexfit.R;

public class FAQActivity extends Activity {
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faq_card_list_layout);

        recyclerView = (RecyclerView) findViewById(R.id.faq_recycler_view);
        // The list size never changes while the screen is shown.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new FAQAdapter(FaqData.items);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // commit() writes synchronously, so the flag is saved before onDestroy returns.
        prefs.edit().putBoolean("pref_switching_app", true).commit();
    }
}
