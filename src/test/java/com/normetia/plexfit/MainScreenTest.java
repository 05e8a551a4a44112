/*
 * Drives PlexFitMain as a user and the watch would: launching, resuming, pressing dialog buttons,
 * drawer items and buttons, and sending watch broadcasts. It then reads views, toasts, started
 * intents and the messages sent to the watch. setUp registers Host before every test, so each
 * starts from reset statics, a clock near noon and a connected watch on 3.12.3. Work the app hands
 * to its threads is awaited with Host.waitFor, while delayed UI steps such as sync retries and
 * tutorial toasts are moved forward on the main looper's virtual clock with idleFor. Preferences
 * are written before launch where a test needs an older install or stored counts.
 */
package com.normetia.plexfit;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.getbase.floatingactionbutton.AddFloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.getpebble.android.kit.util.PebbleDictionary;
import com.normetia.plexfit.Background.BgTask;
import com.normetia.plexfit.Background.CheckBGTask;
import com.normetia.plexfit.FAQ.FAQActivity;
import com.normetia.plexfit.UIHelper.PrefActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen as the user and the watch drive it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static final long DAY = 86400000L;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Runs first: it stops the previous test's services and resets the app's statics, which
        // Robolectric keeps between tests.
        Host.register();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void startShowsMainScreenAndSignInStartsServices() {
        long before = System.currentTimeMillis();
        PlexFitMain main = Host.launch().get();
        assertEquals("PlexFit", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        // Five drawer entries; other tests click positions 0 to 4.
        assertEquals(5, ((ListView) main.findViewById(R.id.left_drawer)).getAdapter().getCount());
        assertEquals("0", text(main, R.id.summary_steptext));
        // Connected comes from the watch that Host registers.
        assertEquals("Connected", text(main, R.id.pebble_status_text));
        assertEquals(View.GONE, main.findViewById(R.id.license_card).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.ask_for_like_card).getVisibility());
        // A fresh launch stamps afst with the current time, so it is at least the time read just
        // before.
        assertTrue(prefs.getLong("afst", 0) >= before);
        List<String> started = new ArrayList<>();
        // Drains every started service in order, skipping intents without a component, so the list
        // must be exactly BgTask then CheckBGTask.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            if (intent.getComponent() != null)
                started.add(intent.getComponent().getClassName());
        assertEquals(Arrays.asList(BgTask.class.getName(), CheckBGTask.class.getName()), started);
    }

    @Test
    public void tutorialsFollowSignInOnTheNextResume() throws Exception {
        ActivityController<PlexFitMain> controller = Host.launch();
        // The first launch shows no tutorial; the watch-app question appears only on the next
        // resume.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        controller.pause().resume();
        // Declining the watch app leads to the install dialog, and the next resume asks again.
        press(dialog("Watch app"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Install watch app", title(ShadowAlertDialog.getLatestAlertDialog()));

        controller.pause().resume();
        // Accepting leads into the tutorial chain; dialog() fails if a title was never shown.
        press(dialog("Watch app"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Welcome", title(ShadowAlertDialog.getLatestAlertDialog()));
        dialog("Background mode");
        dialog("Sleep detection");
        // Accepting the inactivity alert sets prefia and sends key 33 with value 1 to the watch,
        // which is awaited with a time limit.
        press(dialog("Inactivity alert"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("prefia", false));
        assertEquals(1L, (long) awaitSent(33).getInteger(33));

        press(dialog("Menu"), DialogInterface.BUTTON_POSITIVE);
        // The tutorial toast comes after a delay, so the main looper's virtual clock is moved two
        // seconds forward.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(app.getString(R.string.manual_sync_tutorial), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void summaryShowsCountsAgainstGoalsAndGreetsByHour() throws Exception {
        // csc 5000 and cat 4800 show as 5000 and 80 min (4800 / 60); lut 7,500,000 ms back is 2 h
        // 5 min and reads as 2 hours ago.
        prefs.edit().putInt("csc", 5000).putInt("cat", 4800)
                .putLong("lut", System.currentTimeMillis() - 7500000).commit();
        ActivityController<PlexFitMain> controller = Host.launch();
        PlexFitMain main = controller.get();
        assertEquals("5000", text(main, R.id.summary_steptext));
        assertEquals("80 min", text(main, R.id.summary_activetext));
        assertEquals("3.64 km", text(main, R.id.summary_disttext));
        assertEquals(main.getResources().getColor(R.color.level_good), background(main, R.id.summary_stepsquare));
        assertEquals(main.getResources().getColor(R.color.level_high), background(main, R.id.summary_activesquare));
        assertEquals("Last updated 2 hours ago", text(main, R.id.last_updated));
        // The greeting depends on the hour, and Host put the local clock in the noon hour.
        assertEquals("Good Morning", text(main, R.id.welcome_title));
        // Caption and photo are set after launch returns, so the caption is awaited; the photo is
        // then compared pixel by pixel with the decoded resource.
        Host.waitFor(() -> "Morning light".equals(text(main, R.id.status_caption)));
        ImageView photo = (ImageView) main.findViewById(R.id.status_bg);
        assertTrue(((BitmapDrawable) photo.getDrawable()).getBitmap()
                .sameAs(BitmapFactory.decodeResource(main.getResources(), R.drawable.photo_morning)));

        // A US SIM switches distance to miles on the next resume: 3.64 km is about 2.26 mi.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        controller.pause().resume();
        assertEquals("2.26 mi", text(main, R.id.summary_disttext));
    }

    @Test
    public void watchCardShowsConnectionVersionBatteryAndDisconnect() throws Exception {
        PlexFitMain main = Host.launch().get();
        // Firmware text comes from the watch Host registered and is shown before BgTask runs.
        assertEquals("Pebble OS Version: 3.12.3", text(main, R.id.pebble_firmware_text));
        // BgTask is run and has made its first pass before the watch sends anything.
        Host.startBgTask();
        // The value under key 2 carries the watch app version and battery level, comma separated.
        watchSends(2, "3.5.0,87%");
        Host.waitFor(() -> "87%".equals(text(main, R.id.pebble_battery_text)));
        assertEquals("Watch app 3.5.0", text(main, R.id.pebble_app_version_text));
        assertEquals(View.GONE, main.findViewById(R.id.overlay_battery_view).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.battnotice_card).getVisibility());
        // At 15% the low-battery notice card appears.
        watchSends(2, "3.5.0,15%");
        Host.waitFor(() -> main.findViewById(R.id.battnotice_card).getVisibility() == View.VISIBLE);

        // The disconnect broadcast changes the status and hides the firmware line.
        app.sendBroadcast(new Intent("com.getpebble.action.PEBBLE_DISCONNECTED"));
        Host.waitFor(() -> "Disconnected".equals(text(main, R.id.pebble_status_text)));
        assertEquals(View.GONE, main.findViewById(R.id.pebble_firmware_text).getVisibility());
    }

    @Test
    public void pullToRefreshRetriesOnceThenFailsOrEndsOnImport() throws Exception {
        PlexFitMain main = Host.launch().get();
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) main.findViewById(R.id.swiperefresh);
        pull(refresh);
        // The pull sends a message with key 11 and then one with key 14; the test waits for the
        // second before checking that they are the last two.
        awaitSent(14);
        List<PebbleDictionary> sent = Host.sentToWatch();
        assertTrue(sent.get(sent.size() - 2).contains(11) && sent.get(sent.size() - 1).contains(14));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // No watch reply comes, so after 4 s of virtual time the app retries once and keeps the
        // spinner, and after 4 s more it reports failure and stops it.
        looper.idleFor(4, TimeUnit.SECONDS);
        assertEquals(app.getString(R.string.sync_retrying), ShadowToast.getTextOfLatestToast());
        assertTrue(refresh.isRefreshing());
        looper.idleFor(4, TimeUnit.SECONDS);
        assertEquals(app.getString(R.string.sync_failure), ShadowToast.getTextOfLatestToast());
        assertFalse(refresh.isRefreshing());

        // With BgTask running and a watch message under key 1, the pull ends in success and the
        // last-updated line switches to the Updated at form.
        Host.startBgTask();
        pull(refresh);
        watchSends(1, "1200,340," + (System.currentTimeMillis() / 1000 + 60));
        Host.waitFor(() -> !refresh.isRefreshing());
        assertEquals(app.getString(R.string.sync_success), ShadowToast.getTextOfLatestToast());
        assertTrue(text(main, R.id.last_updated).startsWith("Updated at"));
    }

    @Test
    public void drawerOpensStoreSettingsFaqAndBugReport() {
        PlexFitMain main = Host.launch().get();
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // Position 0 asks first; its positive button opens the watch app store through a pebble
        // URI.
        drawer.performItemClick(null, 0, 0);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("pebble://appstore/APPSTORE_APP_ID", shadowOf(main).getNextStartedActivity().getDataString());
        drawer.performItemClick(null, 1, 1);
        assertEquals(PrefActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        drawer.performItemClick(null, 3, 3);
        // Robolectric only records the started intent, so the FAQ activity is built from that
        // intent and set up here.
        FAQActivity faq = Robolectric.buildActivity(FAQActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("How do I calibrate ?", text(faq, R.id.faq_question));

        // Position 4 starts a chooser wrapping a send intent whose text is a report with the watch
        // firmware and app version.
        drawer.performItemClick(null, 4, 4);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String report = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(report, report.contains("Pebble OS Version: 3.12.3") && report.contains("Android PlexFit Version: 3.5.0"));
    }

    @Test
    public void ratingCardAfterThreeDaysAndFitButtonInTheMenu() {
        // Four days since afst, with iai set, is past the three days after which the rating card
        // shows.
        prefs.edit().putBoolean("iai", true).putLong("afst", System.currentTimeMillis() - 4 * DAY).commit();
        ActivityController<PlexFitMain> controller = Host.launch();
        PlexFitMain main = controller.get();
        View card = main.findViewById(R.id.ask_for_like_card);
        assertEquals(View.VISIBLE, card.getVisibility());
        main.findViewById(R.id.doneButton).performClick();
        controller.pause().resume();
        assertEquals(View.GONE, card.getVisibility());

        // Setting pref_aslc false brings the card back on the next resume.
        prefs.edit().putBoolean("pref_aslc", false).commit();
        controller.pause().resume();
        assertEquals(View.VISIBLE, card.getVisibility());
        // The store button opens a pebble-scheme URI and hides the card at once.
        main.findViewById(R.id.goToAppStoreButton).performClick();
        assertEquals("pebble", shadowOf(main).getNextStartedActivity().getData().getScheme());
        assertEquals(View.GONE, card.getVisibility());

        FloatingActionsMenu menu = (FloatingActionsMenu) main.findViewById(R.id.multiple_actions);
        // Buttons are found by title among the menu's children; Google Fit is not installed under
        // Robolectric, so the toast reports it missing.
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            if (child instanceof FloatingActionButton && "Launch Google Fit".equals(((FloatingActionButton) child).getTitle()))
                child.performClick();
        }
        assertEquals("Google Fit not found", ShadowToast.getTextOfLatestToast());
        // The menu's add button shows the tutorial overlay.
        for (int i = 0; i < menu.getChildCount(); i++)
            if (menu.getChildAt(i) instanceof AddFloatingActionButton)
                menu.getChildAt(i).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.overlay_tutorial).getVisibility());
    }

    @Test
    public void backgroundModeClosesWatchAppOnPauseButNotForSettings() {
        // With preferbg on, launch must request fine location and a pause must close the watch app
        // with a STOP broadcast.
        prefs.edit().putBoolean("preferbg", true).commit();
        ActivityController<PlexFitMain> controller = Host.launch();
        assertTrue(Arrays.asList(shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        controller.pause();
        assertEquals(1, appStops());
        controller.resume();
        ((ListView) controller.get().findViewById(R.id.left_drawer)).performItemClick(null, 1, 1);
        // Settings was opened from the drawer before this pause, so no STOP is sent and the count
        // stays 1.
        controller.pause();
        assertEquals(1, appStops());
    }

    /**
     * Robolectric keeps every broadcast of the test, so the count covers all pauses since launch.
     */
    private int appStops() {
        int stops = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if ("com.getpebble.action.app.STOP".equals(intent.getAction()))
                stops++;
        return stops;
    }

    /**
     * Wraps one string under one key as a watch message and delivers it through Host.
     */
    private static void watchSends(int key, String value) {
        PebbleDictionary message = new PebbleDictionary();
        message.addString(key, value);
        Host.watchSends(message);
    }

    /** A pull ends in the spinner's animation calling the listener, which Robolectric's animations never do. */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is switched on first, so isRefreshing() is true while the app handles the
        // refresh.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /**
     * Idles the main looper after the click so the button's handler and anything it posts have
     * run.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits up to ten seconds for any message with this key, then returns the latest one holding
     * it.
     */
    private static PebbleDictionary awaitSent(int key) throws Exception {
        Host.waitFor(() -> Host.lastSentWith(key) != null);
        return Host.lastSentWith(key);
    }

    /**
     * Searches every shown dialog and keeps the last match, so a title shown again returns its
     * newest dialog; fails with the title as message when none matches.
     */
    private static AlertDialog dialog(String title) {
        AlertDialog found = null;
        for (Dialog shown : ShadowDialog.getShownDialogs())
            if (shown instanceof AlertDialog && title.equals(title((AlertDialog) shown)))
                found = (AlertDialog) shown;
        assertNotNull(title, found);
        return found;
    }

    /**
     * String.valueOf turns a missing title into "null" rather than throwing.
     */
    private static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The background must be a plain ColorDrawable; any other drawable makes the cast throw
     * ClassCastException.
     */
    private static int background(PlexFitMain main, int id) {
        return ((ColorDrawable) main.findViewById(id).getBackground()).getColor();
    }
}
