/*
 * Robolectric tests of the watch-app update flow. Setup registers a launchable Pebble phone app,
 * launches the main activity and starts the background task. Each test then injects the watch's
 * version string as a message and follows the prompt that results. The update is either a copy of
 * the bundled raw resource written to external storage, or a file offered by a local web service,
 * or no prompt at all. The helpers are meant to run in order: version message, optional version
 * check, new-version dialog, then Pebble-app chooser, whose started Intent is returned for
 * checking.
 */
package com.normetia.plexfit;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.getpebble.android.kit.util.PebbleDictionary;
import com.normetia.plexfit.Background.VersionCheck;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Watch app updates from the bundled copy and from the web service. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String PEBBLE_APP = "com.getpebble.android";
    private PlexFitMain activity;

    @Before
    public void setUp() throws Exception {
        Host.register();
        // A launcher activity with a MAIN/LAUNCHER intent filter is added for the Pebble package,
        // so a query for a launchable Pebble app resolves to it.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName launcher = new ComponentName(PEBBLE_APP, PEBBLE_APP + ".Main");
        packages.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);
        activity = Host.launch().get();
        Host.startBgTask();
    }

    @Test
    public void olderWatchAppInstallsBundledCopy() throws Exception {
        // 3.0.0 is expected to be older than the bundled watch app, so the prompt appears without
        // running the version check.
        watchReportsVersion("3.0.0,80");
        // Declining leaves a reminder card on screen that names the watch's version.
        press(newVersionDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.version_cardview).getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.version_reminder)).getText().toString().contains("3.0.0"));

        // The version is sent again because the first prompt was declined; this time it is
        // accepted.
        watchReportsVersion("3.0.0,80");
        press(newVersionDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent open = chooseFirstPebbleApp();
        // The bundled copy is expected at this path under external storage, and the Intent must
        // point at exactly that file.
        File copy = new File(Environment.getExternalStorageDirectory(), "PlexFit/Updates/plexfit.pbw");
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(copy.getAbsolutePath(), open.getData().getPath());
        try (InputStream raw = activity.getResources().openRawResource(R.raw.plexfit);
             InputStream copied = new FileInputStream(copy)) {
            // Compares the raw resource and the written copy byte for byte.
            assertTrue(Arrays.equals(IOUtils.toByteArray(raw), IOUtils.toByteArray(copied)));
        }
    }

    @Test
    public void newerWatchAppUpdatesFromWebService() throws Exception {
        // 3.5.0 is newer than the bundled app but older than the 3.6.0 the service offers, so the
        // prompt only appears once the version check has run.
        watchReportsVersion("3.5.0,80");
        runVersionCheck();
        press(newVersionDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent open = chooseFirstPebbleApp();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://localhost:18089/plexfit-3.6.0.pbw", open.getDataString());
    }

    @Test
    public void newestWatchAppIsLeftAlone() throws Exception {
        // The watch already has the service's version. The latest dialog may be null or some other
        // dialog; only a new-version dialog fails the test.
        watchReportsVersion("3.6.0,80");
        runVersionCheck();
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        if (latest != null)
            assertNotEquals(activity.getString(R.string.new_version_title), shadowOf(latest).getTitle());
    }

    private static void watchReportsVersion(String version) {
        PebbleDictionary message = new PebbleDictionary();
        // Key 2 carries the version as "version,number".
        message.addString(2, version);
        Host.watchSends(message);
    }

    private static void runVersionCheck() throws Exception {
        // Waits until the app has asked for a service whose component name contains VersionCheck,
        // then runs it through Host, waits until it stops itself, and drains the main looper so
        // its result reaches the UI.
        Host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .anyMatch(started -> String.valueOf(started.getComponent()).contains("VersionCheck")));
        VersionCheck check = Host.runStartedService(VersionCheck.class);
        Host.waitFor(() -> shadowOf(check).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog newVersionDialog() throws Exception {
        // Waits for a dialog that is showing, then fails unless its title is the new-version
        // title.
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.new_version_title), shadowOf(dialog).getTitle());
        return dialog;
    }

    private static void press(AlertDialog dialog, int button) {
        // Idling the main looper lets work posted by the click handler finish before the caller
        // checks the outcome.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent chooseFirstPebbleApp() throws Exception {
        // The chooser is a fragment found by tag; clicking the pebblell view picks the Pebble app.
        Host.waitFor(() -> activity.getFragmentManager().findFragmentByTag("pebbleSelectionDialogTag") != null);
        DialogFragment selection = (DialogFragment) activity.getFragmentManager().findFragmentByTag("pebbleSelectionDialogTag");
        selection.getView().findViewById(R.id.pebblell).performClick();
        // A one-element array lets the lambda store the Intent it finds. Each poll removes the
        // next started activity from the queue, so activities that do not match are dropped until
        // a match appears or the wait ends.
        Intent[] opened = new Intent[1];
        Host.waitFor(() -> (opened[0] = shadowOf(activity).getNextStartedActivity()) != null
                && PEBBLE_APP.equals(opened[0].getPackage() != null ? opened[0].getPackage()
                        : String.valueOf(opened[0].getComponent())));
        return opened[0];
    }
}
