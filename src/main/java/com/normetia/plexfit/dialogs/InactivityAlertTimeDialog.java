/*
 * Lets the user pick the hours that bound inactivity alerts. It shows the stored start and stop
 * hours and opens a time picker for each. Each picked hour refreshes its label, is sent to the
 * watch through a PebbleHelper, and is saved to or cleared from the default preferences. Only
 * non-default hours are ever stored, so reads fall back to 9 and 17. The helper is created with
 * the view and shut down in onDestroyView.
 */
package com.normetia.plexfit.dialogs;

import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.normetia.plexfit.PebbleHelper;
import com.normetia.plexfit.R;
import com.getpebble.android.kit.util.PebbleDictionary;

public class InactivityAlertTimeDialog extends DialogFragment {
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private Context context;
    private TextView startTimeView;
    private TextView stopTimeView;
    private PebbleHelper helper;

    /**
     * Writes the hour, as formatted by PebbleHelper.formatHour for the given context, into the
     * label; it is used for both the initial values and each picked hour.
     */
    public void showTime(TextView uiBox, int hour, Context c) {
        uiBox.setText(PebbleHelper.formatHour(hour, c));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.set_inactivity_alert_time_dialog, container, false);
        // Cancelling loses nothing, because each hour is applied as soon as it is picked.
        setCancelable(true);
        getDialog().setTitle("Set Inactive Alert Time");

        // The hosting activity is the context for the helper, the preferences and the pickers;
        // getActivity returns null until the fragment is attached, so these fields are filled
        // here.
        context = getActivity();
        helper = new PebbleHelper(context);

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Both listeners share one editor, and each change is committed at once, so nothing is
        // left pending when the dialog closes.
        prefsEditor = prefs.edit();

        startTimeView = (TextView) view.findViewById(R.id.inactivityStartTime);
        stopTimeView = (TextView) view.findViewById(R.id.inactivityStopTime);

        // Missing keys fall back to 9 and 17, the same defaults that the listeners remove rather
        // than store.
        showTime(startTimeView, prefs.getInt("prefia_start", 9), context);
        showTime(stopTimeView, prefs.getInt("prefia_stop", 17), context);

        view.findViewById(R.id.inactivityStartTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimePickerDialog timePickerDialog;
                // The picker opens at the stored hour with the minutes at zero; the minute the
                // user picks is ignored below, because only whole hours are kept.
                int hour = prefs.getInt("prefia_start", 9);

                timePickerDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int min) {
                        showTime(startTimeView, hour, context);

                        // Key 34 carries the inactivity alert start hour to the watch
                        PebbleDictionary mDict = new PebbleDictionary();
                        // Picker hours run from 0 to 23, so the mask leaves them unchanged and
                        // each one fits in one byte; for example, 18 is sent as 18.
                        mDict.addUint8(34, (byte)(hour & 0xFF));
                        helper.sendMessage(mDict);

                        // The default hour is not stored
                        if (hour != 9)
                            prefsEditor.putInt("prefia_start", hour).commit();
                        else
                            prefsEditor.remove("prefia_start").commit();
                    }
                }, hour, 0, DateFormat.is24HourFormat(context));
                timePickerDialog.show();
            }
        });

        // Works like the start-hour listener, but uses the stop key, the default 17 and message
        // key 35.
        view.findViewById(R.id.inactivityStopTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimePickerDialog timePickerDialog;
                int hour = prefs.getInt("prefia_stop", 17);

                timePickerDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int min) {
                        showTime(stopTimeView, hour, context);

                        // Key 35 carries the inactivity alert stop hour to the watch
                        PebbleDictionary mDict = new PebbleDictionary();
                        mDict.addUint8(35, (byte)(hour & 0xFF));
                        helper.sendMessage(mDict);

                        // The default hour is not stored
                        if (hour != 17)
                            prefsEditor.putInt("prefia_stop", hour).commit();
                        else
                            prefsEditor.remove("prefia_stop").commit();
                    }
                }, hour, 0, DateFormat.is24HourFormat(context));
                timePickerDialog.show();
            }
        });

        // Done only closes the dialog; every choice was already sent and saved when it was picked.
        view.findViewById(R.id.inactivityDoneButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the helper made in onCreateView; a new one is made if the view is created
        // again.
        helper.shutdown();
    }
}
