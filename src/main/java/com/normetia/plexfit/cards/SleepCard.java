/*
 * Runs the sleep card. The selected day is kept in the "prefssd" preference as epoch milliseconds,
 * and the date picker and the swipe gestures on the plot and on the card layout change it one day
 * per swipe. Every change goes through setDate, which formats the day, has loadDate look up its
 * SleepRecord through TimeUtils.findRecord, and then stores the new day. showSleepData fills the
 * start time, the light and deep bars, the awake and total times and the chart, or shows a no-data
 * state. The card also starts an export service for the stored day, opens a batch export dialog,
 * and releases its DAO in close.
 */
package com.normetia.plexfit.cards;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.androidplot.xy.XYPlot;
import com.normetia.plexfit.Background.SleepDataExport;
import com.normetia.plexfit.R;
import com.normetia.plexfit.UIHelper.LayoutHelper;
import com.normetia.plexfit.UIHelper.PlotHelper;
import com.normetia.plexfit.UIHelper.SwipeDetector;
import com.normetia.plexfit.UIHelper.SwipeLinearLayout;
import com.normetia.plexfit.dialogs.SleepDataExportDialog;
import com.normetia.plexfit.database.ColumnDefinitionBuilder;
import com.normetia.plexfit.database.SleepDataDao;
import com.normetia.plexfit.database.SleepRecord;
import com.normetia.plexfit.database.SleepSchema;
import com.normetia.plexfit.sleep.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SleepCard {

    private Activity activity;
    private DatePickerDialog.OnDateSetListener dateListener;
    private PlotHelper plotHelper;
    private SharedPreferences prefs;
    private SleepDataDao sleepLoader;
    private TextView dateText;
    private View sleepCard;
    private LayoutHelper barAnimator;
    private int chartWidth = 280;

    public SleepCard(final Activity activity) {
        this.activity = activity;
        prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
        barAnimator = new LayoutHelper(this.activity, chartWidth);

        sleepLoader = new SleepDataDao(this.activity);
        dateText = (TextView) this.activity.findViewById(R.id.entryDate);
        sleepCard = this.activity.findViewById(R.id.sleep_card);

        plotHelper = new PlotHelper(this.activity);

        // DatePickerDialog reports months as 0 to 11, the same scale as Calendar.MONTH, so the
        // value is passed to setDate with no conversion.
        dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                setDate(year, month, dayOfMonth);
            }
        };

        this.activity.findViewById(R.id.dateSelection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar cal = Calendar.getInstance();
                // The picker opens on the stored day, or on today when nothing has been stored
                // yet.
                long dateMS = prefs.getLong("prefssd", System.currentTimeMillis());
                cal.setTimeInMillis(dateMS);

                DatePickerDialog picker = new DatePickerDialog(activity, dateListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                picker.show();
            }
        });

        SwipeDetector sleepPlotSwiper = new SwipeDetector(this.activity.findViewById(R.id.mySimpleXYPlot));
        sleepPlotSwiper.setSwipeDirectionListener(new SwipeDetector.SwipeDirectionListener() {
            @Override
            public void onSwipe(View v, SwipeDetector.SwipeDirection direction) {
                // A right-to-left swipe moves one day forward and a left-to-right swipe one day
                // back. The card layout's swipe listener below applies the same mapping.
                if (direction == SwipeDetector.SwipeDirection.RIGHT_TO_LEFT) {
                    shiftDate(1);
                } else if (direction == SwipeDetector.SwipeDirection.LEFT_TO_RIGHT) {
                    shiftDate(-1);
                }
            }
        });

        SwipeLinearLayout sleepCardSwiper = (SwipeLinearLayout) this.activity.findViewById(R.id.swipe_sleep_layout);
        sleepCardSwiper.setOnSwipeListener(new SwipeLinearLayout.SwipeListener() {
            @Override
            public void onSwipeLeft() {
                shiftDate(1);
            }
            @Override
            public void onSwipeRight() {
                shiftDate(-1);
            }
        });

        // Export sleep data button listener
        this.activity.findViewById(R.id.exportSleepData).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The export service receives the stored day under the same "prefssd" key,
                // defaulting to the current time when none is stored.
                activity.startService(new Intent(activity.getApplicationContext(), SleepDataExport.class)
                    .putExtra("prefssd", prefs.getLong("prefssd", System.currentTimeMillis())));
            }
        });

        // Batch date selection export sleep data button listener
        this.activity.findViewById(R.id.exportBatchSleepData).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog(new SleepDataExportDialog(), "sleepDataBatchExport");
            }
        });
    }

    /**
     * Moves the stored day by the given number of days; Calendar.add rolls over month and year
     * ends, so Jan 31 plus 1 gives Feb 1.
     */
    private void shiftDate(int days) {
        Calendar cal = Calendar.getInstance();
        long date = prefs.getLong("prefssd", System.currentTimeMillis());
        cal.setTimeInMillis(date);
        cal.add(Calendar.DATE, days);

        setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }

    private void setDate(int year, int monthOfYear, int dayOfMonth) {
        // The formatted string is both the key passed to findRecord and the text shown in
        // dateText, so both use SleepSchema.dateFormat.
        Calendar selectedCal = TimeUtils.dateCalendar(year, monthOfYear, dayOfMonth);
        String ds = ColumnDefinitionBuilder
                .formatTimestamp(selectedCal.getTimeInMillis(), SleepSchema.dateFormat);

        // The record is loaded before the preference is written, so while loadDate runs, "prefssd"
        // still holds the previous day.
        loadDate(ds);

        // Starts from the current time and replaces only year, month and day, so the stored value
        // carries the current time of day. Picking March 5 at 14:10 stores March 5 at 14:10.
        // shiftDate and the picker read only the date fields.
        Calendar daySelectedCal = Calendar.getInstance();
        daySelectedCal.set(Calendar.YEAR, year);
        daySelectedCal.set(Calendar.MONTH, monthOfYear);
        daySelectedCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        // commit writes synchronously, so a swipe right after this reads the new day.
        prefs.edit().putLong("prefssd", daySelectedCal.getTimeInMillis()).commit();
    }

    /**
     * Puts the decor views and the bar into one list and scales them against 480 minutes, which is
     * eight hours. For example, 240 minutes of deep sleep fills half of the range. The text shows
     * the same minutes through TimeUtils.formatMinutes.
     */
    private void animateBars(View initialView, final TextView textView, List<View> views, final int minuteValue) {
        final List<View> allViews = new ArrayList<View>() {{
            addAll(views);
            add(initialView);
        }};

        // Animate decor square/indicator and progress bar to represent a ratio of the value over a given maximum
        barAnimator.setBackgroundForRatio(initialView, allViews, minuteValue, (60 * 8));
        textView.setText(TimeUtils.formatMinutes(minuteValue));
    }

    private void showChartViews() {
        activity.findViewById(R.id.mySimpleXYPlot).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.sleepDataLayout).setVisibility(View.VISIBLE);
    }

    public void updateCardVisibility() {
        // The card stays hidden unless the "prefshowsleepcard" preference is true, and that
        // preference defaults to false.
        if (prefs.getBoolean("prefshowsleepcard", false)) {
            sleepCard.setVisibility(View.VISIBLE);
        } else {
            sleepCard.setVisibility(View.GONE);
        }
    }

    public void showDialog(DialogFragment dialogFragment, String key)
    {
        // DialogFragment.show() will take care of adding the fragment
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        // Any dialog already open under the same tag is removed in the same transaction, so only
        // one stays open. Adding the transaction to the back stack lets Back pop it.
        Fragment prev = activity.getFragmentManager().findFragmentByTag(key);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        dialogFragment.show(ft, key);
    }

    public void showSleepData(SleepRecord sleepResult) {
        // Makes the card visible regardless of the preference. loadDate decides whether this is
        // reached.
        sleepCard.setVisibility(View.VISIBLE);
        showChartViews();

        if (sleepResult != null) {
            // Sleep start decor
            SimpleDateFormat clockFormat = new SimpleDateFormat("h:mm a");
            Calendar sleepStart = Calendar.getInstance();
            sleepStart.setTimeInMillis(sleepResult.sleepStartTime);
            ((TextView) activity.findViewById(R.id.sleepStartTime)).setText(clockFormat.format(sleepStart.getTime()));

            // Light sleep time decor
            animateBars(activity.findViewById(R.id.lightTimeBar),
                    (TextView) activity.findViewById(R.id.lightTimeText),
                    new ArrayList<View>() {{
                        add(activity.findViewById(R.id.lightDecorSquare));
                    }}, (sleepResult.totalTime - sleepResult.deepTime));

            // Deep sleep time decor
            animateBars(activity.findViewById(R.id.deepTimeBar),
                    (TextView) activity.findViewById(R.id.deepTimeText),
                    new ArrayList<View>() {{
                        add(activity.findViewById(R.id.deepDecorSquare));
                    }}, sleepResult.deepTime);

            // Total awake time decor
            ((TextView) activity.findViewById(R.id.awakeTimeText)).setText(TimeUtils.formatMinutes(sleepResult.awakeTime));

            // Total Sleep time decor
            ((TextView) activity.findViewById(R.id.totalSleepTitle)).setText("TOTAL");
            ((TextView) activity.findViewById(R.id.totalSleepText)).setText(TimeUtils.formatMinutes(sleepResult.totalTime));
            // The total is colored on the same 480-minute scale that the bars use.
            barAnimator.setTextColorForRatio((TextView) activity.findViewById(R.id.totalSleepText), sleepResult.totalTime, (60 * 8));

            // Series plot
            plotHelper.drawData((XYPlot) activity.findViewById(R.id.mySimpleXYPlot), sleepResult.buildSession());
        } else {
            ((TextView) activity.findViewById(R.id.sleepStartTime)).setText("N/A");
            // With no record, both bars are driven to 0 minutes and the total shows "NO DATA" in
            // grey, so the previous day's values are not left on screen.
            animateBars(activity.findViewById(R.id.lightTimeBar),
                    (TextView) activity.findViewById(R.id.lightTimeText),
                    new ArrayList<View>() {{
                        add(activity.findViewById(R.id.lightDecorSquare));
                    }}, 0);
            animateBars(activity.findViewById(R.id.deepTimeBar),
                    (TextView) activity.findViewById(R.id.deepTimeText),
                    new ArrayList<View>() {{
                        add(activity.findViewById(R.id.deepDecorSquare));
                    }}, 0);
            ((TextView) activity.findViewById(R.id.awakeTimeText)).setText(TimeUtils.formatMinutes(0));
            ((TextView) activity.findViewById(R.id.totalSleepTitle)).setText("NO");
            ((TextView) activity.findViewById(R.id.totalSleepText)).setTextColor(activity.getResources().getColor(android.R.color.secondary_text_dark));
            ((TextView) activity.findViewById(R.id.totalSleepText)).setText("DATA");

            // Clears the plot so the previous day's series does not remain.
            plotHelper.resetPlot((XYPlot) activity.findViewById(R.id.mySimpleXYPlot));
        }
    }

    public void loadDate(String formattedDate) {
        SleepRecord sleepResult = TimeUtils.findRecord(sleepLoader, formattedDate);
        // Draws when a record exists, when the card is already showing, or when the preference
        // enables it. With the preference off, the card GONE and no record, nothing changes, not
        // even dateText. A record found for a hidden card makes it visible through showSleepData.
        if (sleepResult != null || sleepCard.getVisibility() != View.GONE || prefs.getBoolean("prefshowsleepcard", false)) {
            dateText.setText(formattedDate);
            showSleepData(sleepResult);
        }
    }

    public void close() {
        try {
            // Any failure while closing the DAO is ignored, so close never throws.
            sleepLoader.close();
        } catch (Exception e) {

        }
    }

}
