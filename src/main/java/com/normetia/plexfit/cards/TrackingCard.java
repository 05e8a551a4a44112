package com.normetia.plexfit.cards;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.normetia.plexfit.tracking.TrackingResult;

/**
 * A card showing the last finished run or ride that BgTask stored as JSON under prefKey.
 */
public abstract class TrackingCard<T extends TrackingResult> {

    protected Activity activity;
    private SharedPreferences prefs;
    private View card;
    private String prefKey;
    private Class<T> resultClass;

    protected TrackingCard(Activity activity, int cardId, String prefKey, Class<T> resultClass) {
        this.activity = activity;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        this.card = activity.findViewById(cardId);
        this.prefKey = prefKey;
        this.resultClass = resultClass;
    }

    /**
     * Hides the card when no result is stored or the stored one can't be read.
     */
    public void refresh() {
        T result = null;
        try {
            // fromJson gives null for a missing value
            result = new Gson().fromJson(prefs.getString(prefKey, null), resultClass);
        } catch (Exception e) {
            // unreadable result, treated as none
        }

        if (result == null) {
            card.setVisibility(View.GONE);
            return;
        }

        show(result);
        card.setVisibility(View.VISIBLE);
    }

    protected abstract void show(T result);

    protected void setText(int viewId, String text) {
        ((TextView) activity.findViewById(viewId)).setText(text);
    }
}
