/*
 * Drives the settings screen as a user would and checks what reaches the watch and the shared
 * preferences. openSettings launches the main activity, clicks the drawer's second item, builds
 * the PrefActivity from the intent that click fired, and finds its PreferenceFragment, which every
 * test then clicks through. Each change is checked by waiting until the last dictionary sent with
 * a given key carries the expected value.
 */
package com.normetia.plexfit;

import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.getpebble.android.kit.util.PebbleDictionary;
import com.normetia.plexfit.UIHelper.PrefActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen, opened from the drawer, and what each setting sends to the watch. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The fragment in the settings activity's content view; click and pickHour find the list and
     * the dialogs through it.
     */
    private PreferenceFragment settings;
    private SharedPreferences prefs;

    @Before
    public void openSettings() throws Exception {
        Host.register();
        PlexFitMain main = Host.launch().get();
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 1, 1);
        // The drawer click only records the intent, so the activity is built from it here.
        PrefActivity activity = Robolectric.buildActivity(PrefActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        // Idling the main looper lets the fragment transaction run, so findFragmentById can find
        // the fragment.
        shadowOf(Looper.getMainLooper()).idle();
        settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @Test
    public void checkboxesSendTheirStateAndVersionIsShown() throws Exception {
        // Checking mst sends key 32 as 1 and unchecking it sends -1, while prefia sends key 33.
        click("mst");
        awaitSent(32, true, 1);
        click("mst");
        awaitSent(32, true, -1);
        click("prefia");
        awaitSent(33, true, 1);
        assertEquals("3.5.0", settings.findPreference("pref_version").getSummary());
    }

    @Test
    public void dialogsSendSleepWindowInactivityHoursAndInterval() throws Exception {
        click("pref_sleep_time");
        // The sleep-time preference first opens an alert, and its positive button leads to the
        // setSleepTimeDialog fragment used below.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pickHour("setSleepTimeDialog", R.id.startSleepTime, 22);
        pickHour("setSleepTimeDialog", R.id.stopSleepTime, 6);
        // The hours go out as unsigned values under keys 24 and 25 and are stored as sstrtime and
        // sstptime.
        awaitSent(24, false, 22);
        awaitSent(25, false, 6);
        assertEquals(22, prefs.getInt("sstrtime", 0));
        assertEquals(6, prefs.getInt("sstptime", 0));

        click("pref_inactivity_time");
        pickHour("setInactivityTimeDialog", R.id.inactivityStartTime, 8);
        pickHour("setInactivityTimeDialog", R.id.inactivityStopTime, 18);
        awaitSent(34, false, 8);
        awaitSent(35, false, 18);

        click("pref_inactivity_interval");
        // The interval dialog uses a NumberPicker and a set button instead of time pickers.
        DialogFragment interval = (DialogFragment) settings.getFragmentManager().findFragmentByTag("setInactivityIntervalDialog");
        ((NumberPicker) interval.getView().findViewById(R.id.intervalPicker)).setValue(45);
        interval.getView().findViewById(R.id.setButton).performClick();
        awaitSent(36, false, 45);
        assertEquals(45, prefs.getInt("prefia_interval", 0));
        assertEquals("Alert will sound if inactive for 45 minutes",
                settings.findPreference("pref_inactivity_interval").getSummary());
    }

    /**
     * Clicks each list row whose preference key matches, then idles the looper so any dialog or
     * fragment it opens is ready.
     */
    private void click(String key) {
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++)
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey()))
                list.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicking the given view in the dialog fragment opens a TimePickerDialog, which is set to the
     * hour with zero minutes and confirmed.
     */
    private void pickHour(String dialogTag, int viewId, int hour) {
        DialogFragment dialog = (DialogFragment) settings.getFragmentManager().findFragmentByTag(dialogTag);
        dialog.getView().findViewById(viewId).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the last dictionary sent with the key holds the value, read as a signed integer
     * or as an unsigned long. The null check covers the time before anything with that key has
     * been sent.
     */
    private static void awaitSent(int key, boolean signed, long value) throws Exception {
        Host.waitFor(() -> {
            PebbleDictionary message = Host.lastSentWith(key);
            return message != null && value == (signed ? message.getInteger(key) : message.getUnsignedIntegerAsLong(key));
        });
    }
}
