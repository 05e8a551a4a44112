/*
 * Lets the user choose how many minutes of inactivity set off an alert, from 1 to 1440, with a
 * number picker preset to the stored value or to 60. Set sends a changed value to the watch, saves
 * it, updates an optional preference summary and closes the dialog. Cancel closes without changing
 * anything. A caller can pass a Preference through setSummaryPreference before showing the dialog,
 * so that its summary shows the new interval.
 */
package com.normetia.plexfit.dialogs;

import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.normetia.plexfit.PebbleHelper;
import com.normetia.plexfit.R;
import com.getpebble.android.kit.util.PebbleDictionary;

public class InactivityIntervalDialog extends DialogFragment {
    private Context context;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private int intervalMinutes;
    private PebbleHelper helper;
    /**
     * This may be null; in that case the summary update is skipped.
     */
    private Preference summaryPreference;

    public void setSummaryPreference(Preference p) {
        summaryPreference = p;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.set_inactivity_interval, container, false);
        // The dialog cannot be closed with Back or by touching outside it, so it closes only
        // through the two buttons.
        setCancelable(false);
        getDialog().setTitle("Set Inactive Interval");

        context = getActivity();

        helper = new PebbleHelper(context);

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = prefs.edit();

        final NumberPicker picker = (NumberPicker) view.findViewById(R.id.intervalPicker);
        picker.setMinValue(1);
        // 1440 minutes is one day, and 60 is the default read when nothing is stored.
        picker.setMaxValue(1440);
        picker.setValue(prefs.getInt("prefia_interval", 60));

        view.findViewById(R.id.setButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the picked value equals the stored one, the click does nothing and the dialog
                // stays open.
                intervalMinutes = picker.getValue();

                // Only an interval that differs from the stored one is sent and saved
                if (intervalMinutes != prefs.getInt("prefia_interval", 60)) {
                    // Key 36 carries the inactivity interval in minutes to the watch
                    PebbleDictionary mDict = new PebbleDictionary();
                    // The picker range of 1 to 1440 fits in 16 bits, so the mask never changes the
                    // value.
                    mDict.addUint16(36, (short) (intervalMinutes & 0xFFFF));
                    helper.sendMessage(mDict);

                    prefsEditor.putInt("prefia_interval", intervalMinutes).commit();

                    if (summaryPreference != null) {
                        // The summary reads the value just committed; for example, 90 gives "Alert
                        // will sound if inactive for 90 minutes".
                        summaryPreference.setSummary(String.format("Alert will sound if inactive for %d minutes",
                                prefs.getInt("prefia_interval", 60)));
                    }

                    dismiss();
                }
            }
        });

        view.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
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
        // Releases the helper created in onCreateView.
        helper.shutdown();
    }
}
