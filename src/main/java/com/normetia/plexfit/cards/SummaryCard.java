/*
 * Fills the summary header. A greeting and a background photo with its credit are chosen by the
 * hour of day, and step, active-time and distance bars are drawn from the stored counters "csc",
 * "cat" and "prefsl" against fixed goals. Photo loading runs as a BitmapLoadTask on the card's own
 * single-thread executor, and updateSummary builds its view lists on its first call and reuses
 * them after that.
 */
package com.normetia.plexfit.cards;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.normetia.plexfit.PebbleHelper;
import com.normetia.plexfit.R;
import com.normetia.plexfit.UIHelper.LayoutHelper;
import com.normetia.plexfit.constants.PhotoResources;
import com.normetia.plexfit.tasks.BitmapLoadTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SummaryCard {

    private Activity activity;
    private ExecutorService executor;
    private SharedPreferences prefs;
    private List<View> stepViews;
    private List<View> activeViews;
    private List<View> distViews;
    private LayoutHelper barAnimator;
    private int barHeight = 220;
    private int stepGoal = 10000;
    /**
     * In minutes, while the "cat" counter is in seconds, so the bar compares against 60 × 100 =
     * 6000.
     */
    private int activeGoal = 100; // minutes



    public SummaryCard(Activity activity) {
        this.activity = activity;
        // A single thread runs queued photo loads one at a time, in the order they were requested.
        this.executor = Executors.newSingleThreadExecutor();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        barAnimator = new LayoutHelper(this.activity, barHeight);
    }

    public void updateGreeting() {
        int greetHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The index selects matching entries in PhotoResources.photoResIds and photoCredits, so
        // each photo keeps its own credit caption.
        int photoIndex = -1;
        String greetingText = "";

        if (greetHour >= 5 && greetHour <= 12) {
            // 5:00 to 12:59
            photoIndex = 3;
            greetingText = "Good Morning";
        } else if (greetHour > 12 && greetHour <= 17) {
            // 13:00 to 17:59
            photoIndex = 1;
            greetingText = "Good Afternoon";
        } else if (greetHour > 17 && greetHour <= 21) {
            // 18:00 to 21:59
            photoIndex = 2;
            greetingText = "Good Evening";
        } else {
            // 22:00 to 4:59
            photoIndex = 0;
            greetingText = "Good Night";

        }

        ((TextView) activity.findViewById(R.id.welcome_title)).setText(greetingText);
        if (activity != null && executor != null) {
            if (!executor.isTerminated() && !executor.isShutdown()) {
                (new BitmapLoadTask(activity, new ArrayList<ImageView>() {{
                    add((ImageView) activity.findViewById(R.id.status_bg));
                    add((ImageView) activity.findViewById(R.id.bgNavImage));
                }}, PhotoResources.photoResIds[photoIndex],
                        new ArrayList<TextView>() {{
                            add((TextView) activity.findViewById(R.id.status_caption));
                        }}, PhotoResources.photoCredits[photoIndex])).executeOnExecutor(executor);
            }
        }
    }

    public void updateSummary(String unitMode, boolean hasHistory) {
        // A list is rebuilt only when it is null or empty, so the findViewById lookups happen
        // once.
        if (stepViews == null || stepViews.isEmpty()) {
            stepViews = new ArrayList<View>() {{
                add(activity.findViewById(R.id.summary_stepbar));
                add(activity.findViewById(R.id.summary_stepsquare));
            }};
        }

        if (activeViews == null || activeViews.isEmpty()) {
            activeViews = new ArrayList<View>() {{
                add(activity.findViewById(R.id.summary_activebar));
                add(activity.findViewById(R.id.summary_activesquare));
            }};
        }

        if (distViews == null || distViews.isEmpty()) {
            distViews = new ArrayList<View>() {{
                add(activity.findViewById(R.id.summary_distbar));
                add(activity.findViewById(R.id.summary_distsquare));
            }};
        }

        if (hasHistory) {
            ((TextView) activity.findViewById(R.id.last_updated)).setText(PebbleHelper.getUpdatedAtText());
        } else {
            // Without history, the time comes from "lut" and defaults to the current time when
            // nothing is stored.
            long lastUpdateMs = prefs.getLong("lut", System.currentTimeMillis());
            ((TextView) activity.findViewById(R.id.last_updated)).setText(PebbleHelper.getLastUpdatedText(lastUpdateMs));
        }

        int cSteps = prefs.getInt("csc", 0);
        // Seconds of activity. The minutes label uses integer division before Math.round, so 5999
        // seconds shows as "99 min", not 100.
        int cActive = prefs.getInt("cat", 0);
        // Stride length in metres. Distance is steps × stride, so 10000 steps × 0.72864 = 7286.4
        // m, shown as "7.29 km" or, since 7286.4 / 1609.34 ≈ 4.53, as "4.53 mi".
        float strideLength = prefs.getFloat("prefsl", 0.72864f);

        float distAvg = cSteps * strideLength;

        // step layouts update
        barAnimator.setBackgroundForRatio(activity.findViewById(R.id.summary_stepbar), stepViews, cSteps, stepGoal);
        ((TextView) activity.findViewById(R.id.summary_steptext)).setText(String.valueOf(cSteps));

        // active layouts update
        barAnimator.setBackgroundForRatio(activity.findViewById(R.id.summary_activebar), activeViews, cActive, (60 * activeGoal));
        ((TextView) activity.findViewById(R.id.summary_activetext)).setText(String.format("%d min", Math.round(cActive / 60)));

        // The distance bar uses step count against the step goal, so it always fills the same as
        // the step bar.
        barAnimator.setBackgroundForRatio(activity.findViewById(R.id.summary_distbar), distViews, cSteps, stepGoal);

        // Only the exact unit mode "us" shows miles. Null or any other value shows kilometres.
        if (unitMode != null && unitMode.contentEquals("us")) {
            ((TextView) activity.findViewById(R.id.summary_disttext)).setText(String.format("%.2f mi", distAvg / 1609.34f));
        } else {
            ((TextView) activity.findViewById(R.id.summary_disttext)).setText(String.format("%.2f km", distAvg / 1000.0f));

        }
    }

}
