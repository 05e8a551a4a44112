package com.normetia.plexfit;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.getpebble.android.kit.util.PebbleDictionary;
import com.normetia.plexfit.Background.BgTask;
import com.normetia.plexfit.Background.CheckBGTask;
import com.normetia.plexfit.constants.AppConstants;

import com.normetia.plexfit.standin.BillingServiceStandIn;
import com.normetia.plexfit.standin.PebbleAppStandIn;
import com.normetia.plexfit.standin.WebServiceStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part: what the phone, the watch's phone app, Google Play and the maker's server would
 * provide, registered before the app starts.
 */
public class Host {
    public static WebServiceStandIn webService;
    private static final List<ServiceController<?>> services = new ArrayList<>();

    /** Registers the watch's phone app (a connected watch on firmware 3.12.3) and the billing service. */
    public static void register() throws Exception {
        register(new BillingServiceStandIn());
    }

    public static void register(BillingServiceStandIn billing) throws Exception {
        // Services of an earlier test stop, as when their process ends, so their threads do not act on later tests.
        for (ServiceController<?> service : services)
            service.destroy();
        services.clear();
        settle();
        // The app's statics outlive a test in Robolectric's sandbox; a new test starts from a fresh process's values.
        BgTask.isRunning = false;
        CheckBGTask.isRunning = false;
        BgTask.stepCount = 0;
        BgTask.activeSecondCount = 0;
        // The phone's clock reads about noon, so no day boundary falls inside a test.
        int utcHour = (int) (System.currentTimeMillis() / 3600000 % 24);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)));
        PebbleAppStandIn.setWatch(true, 3, 12, 3, "v3.12.3");
        Robolectric.setupContentProvider(PebbleAppStandIn.class, PebbleAppStandIn.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        if (webService == null)
            webService = WebServiceStandIn.start(18089, "3.6.0", "http://localhost:18089/plexfit-3.6.0.pbw");
    }

    /** Starts PlexFitMain as the launcher would: create, start, resume, then lets the main thread settle. */
    public static ActivityController<PlexFitMain> launch() {
        ActivityController<PlexFitMain> controller = Robolectric.buildActivity(PlexFitMain.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Runs the next service the app started, if it is of this class, as Android would. */
    public static <T extends Service> T runStartedService(Class<T> serviceClass) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(serviceClass.getName()))
            {
                ServiceController<T> service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
                services.add(service);
                return service.get();
            }
        }
        throw new AssertionError(serviceClass.getSimpleName() + " was not started");
    }

    /**
     * Runs the BgTask that the app started and waits for its poll thread's first pass, which on a
     * fresh install resets the day (stamping "lut", and "lpst" to the local time).
     */
    public static BgTask startBgTask() throws Exception {
        BgTask task = runStartedService(BgTask.class);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        waitFor(() -> prefs.contains("lut"));
        return task;
    }

    /** The watch sends an app message, as the Pebble phone app broadcasts it. */
    public static void watchSends(PebbleDictionary message) {
        Intent intent = new Intent("com.getpebble.action.app.RECEIVE")
                .putExtra("uuid", AppConstants.appUuid)
                .putExtra("transaction_id", 1)
                .putExtra("msg_data", message.toJsonString());
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every message the app has sent to the watch so far, oldest first. */
    public static List<PebbleDictionary> sentToWatch() {
        List<Intent> broadcasts;
        while (true) {
            // The app's own threads may be sending while the list is copied.
            try {
                broadcasts = new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
                break;
            } catch (ConcurrentModificationException e) {
                Thread.yield();
            }
        }
        List<PebbleDictionary> sent = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ("com.getpebble.action.app.SEND".equals(intent.getAction())) {
                try {
                    sent.add(PebbleDictionary.fromJson(intent.getStringExtra("msg_data")));
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
            }
        }
        return sent;
    }

    /** The last message sent to the watch that holds this key, or null. */
    public static PebbleDictionary lastSentWith(int key) {
        PebbleDictionary found = null;
        for (PebbleDictionary message : sentToWatch())
            if (message.contains(key))
                found = message;
        return found;
    }

    /**
     * Waits until the app's threads have stopped sending (nothing new for over a second, its
     * pace), so that what an earlier test left queued is not read as this test's.
     */
    private static void settle() throws Exception {
        int quiet = 0, sent = -1;
        for (int i = 0; i < 40 && quiet < 5; i++) {
            Thread.sleep(250);
            int now = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
            quiet = now == sent ? quiet + 1 : 0;
            sent = now;
        }
    }

    /**
     * Waits, up to ten seconds, for work the app hands to its own threads, running the main
     * looper meanwhile; fails when the condition never holds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Counted in real sleeps, as Robolectric's clocks stand still while the main looper idles.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
