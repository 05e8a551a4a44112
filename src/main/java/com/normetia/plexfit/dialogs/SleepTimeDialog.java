/*
 * Lets the user set the hours at which sleep starts and stops, with defaults of 23 and 7. Each
 * picked hour updates its label and goes to the watch as a one-byte value through a PebbleHelper.
 * It is then saved to or cleared from the preferences. While BgTask reports that it is running,
 * the hour is also written to BgTask's static hour fields, so the task gets the new value as well.
 * The helper is created with the view and shut down in onDestroyView.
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

import com.normetia.plexfit.Background.BgTask;
import com.normetia.plexfit.PebbleHelper;
import com.normetia.plexfit.R;
import com.getpebble.android.kit.util.PebbleDictionary;

public class SleepTimeDialog extends DialogFragment {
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
        View view = inflater.inflate(R.layout.set_sleep_time_dialog, container, false);
        setCancelable(true);
        getDialog().setTitle(R.string.sleep_time_dialog_title);

        context = getActivity();

        helper = new PebbleHelper(context);

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Both listeners share one editor, and each change is committed at once.
        prefsEditor = prefs.edit();

        startTimeView = (TextView) view.findViewById(R.id.startSleepTime);
        stopTimeView = (TextView) view.findViewById(R.id.stopSleepTime);

        // No check relates the two hours, so a start later than the stop, as with the defaults of
        // 23 and 7, is accepted.
        showTime(startTimeView, prefs.getInt("sstrtime", 23), context);
        showTime(stopTimeView, prefs.getInt("sstptime", 7), context);

        view.findViewById(R.id.startSleepTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimePickerDialog timePickerDialog;
                // The picker opens at the stored hour with the minutes at zero; the minute picked
                // is ignored, because only whole hours are kept.
                int hour = prefs.getInt("sstrtime", 23);

                timePickerDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int min) {
                        showTime(startTimeView, hour, context);

                        // Key 24 carries the sleep start hour to the watch
                        PebbleDictionary mDict = new PebbleDictionary();
                        // Picker hours run from 0 to 23, so the mask leaves them unchanged and
                        // each one fits in one byte.
                        mDict.addUint8(24, (byte) (hour & 0xFF));
                        helper.sendMessage(mDict);

                        // The default hour is not stored
                        if (hour != 23)
                            prefsEditor.putInt("sstrtime", hour).commit();
                        else
                            prefsEditor.remove("sstrtime").commit();

                        // Pass the new hour on to the running background task
                        if (BgTask.isRunning) {
                            synchronized (this) {
                                // When BgTask is not running, the new hour exists only in the
                                // preferences.
                                BgTask.sleepStartHour = hour;
                            }
                        }
                    }
                }, hour, 0, DateFormat.is24HourFormat(context));
                timePickerDialog.show();
            }
        });

        // Works like the start listener, but uses the key "sstptime", the default 7, message key
        // 25 and BgTask.sleepStopHour.
        view.findViewById(R.id.stopSleepTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimePickerDialog timePickerDialog;
                int hour = prefs.getInt("sstptime", 7);

                timePickerDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int min) {
                        showTime(stopTimeView, hour, context);

                        // Key 25 carries the sleep stop hour to the watch
                        PebbleDictionary mDict = new PebbleDictionary();
                        mDict.addUint8(25, (byte) (hour & 0xFF));
                        helper.sendMessage(mDict);

                        // The default hour is not stored
                        if (hour != 7)
                            prefsEditor.putInt("sstptime", hour).commit();
                        else
                            prefsEditor.remove("sstptime").commit();

                        // Pass the new hour on to the running background task
                        if (BgTask.isRunning) {
                            synchronized (this) {
                                BgTask.sleepStopHour = hour;
                            }
                        }
                    }
                }, hour, 0, DateFormat.is24HourFormat(context));
                timePickerDialog.show();
            }
        });

        // Done only closes the dialog; each hour was already applied when it was picked.
        view.findViewById(R.id.sleepTimeDoneButton).setOnClickListener(new View.OnClickListener() {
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
