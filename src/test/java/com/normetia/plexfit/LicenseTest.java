/*
 * Checks the licence flow. The start time each test writes into preferences decides whether the
 * trial has ended, which governs the licence card and whether watch data is still taken in. Google
 * Play's answers decide restore and purchase. Each test registers Host first, with PaidBilling
 * where the unlock must be reported as owned. It then launches PlexFitMain and waits on preference
 * keys the app writes from its own threads before asserting.
 */
package com.normetia.plexfit;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.getpebble.android.kit.util.PebbleDictionary;
import com.normetia.plexfit.Background.LicensePurchaseNotify;
import com.normetia.plexfit.standin.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The trial, its end, the licence options, a restored and a new purchase. */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    /**
     * The product id PaidBilling reports as owned and the purchase test passes in.
     */
    private static final String PRODUCT = "com.normetia.plexfit.pebble.premiumunlock";
    private static final long DAY = 86400000L;
    /**
     * The same default preferences the app reads and writes, so tests can both seed and inspect
     * its state.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** Google Play answering that the premium unlock is owned. */
    public static class PaidBilling extends BillingServiceStandIn {
        /**
         * Answers the purchase query with one owned item, a JSON record naming PRODUCT, for the
         * inapp type only, and empty lists for any other type. The data and signature lists are
         * always the same length.
         */
        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle owned = new Bundle();
            boolean inApp = "inapp".equals(type);
            owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(inApp
                    ? Arrays.asList("{\"productId\":\"" + PRODUCT + "\"}") : Arrays.<String>asList()));
            owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(inApp
                    ? Arrays.asList("") : Arrays.<String>asList()));
            return owned;
        }
    }

    @Test
    public void cardStaysHiddenToTheTrialsLastDay() throws Exception {
        Host.register();
        // Fourteen days and one hour back is still inside the trial, so the card stays hidden.
        startedDaysAgo(14);
        PlexFitMain main = Host.launch().get();
        // Waits for llq so the assertion runs only after the app has written it from its own
        // thread.
        Host.waitFor(() -> prefs.contains("llq"));
        assertEquals(View.GONE, main.findViewById(R.id.license_card).getVisibility());
    }

    @Test
    public void afterTheTrialImportStopsWithNotificationAndExpiredCard() throws Exception {
        Host.register();
        // Sixteen days is past the trial: isl must become false and the card must show the expired
        // title.
        startedDaysAgo(16);
        PlexFitMain main = Host.launch().get();
        Host.waitFor(() -> prefs.contains("llq"));
        assertFalse(prefs.getBoolean("isl", true));
        assertEquals(main.getString(R.string.trial_expired_title), text(main, R.id.license_title));

        // BgTask is run and has made its first pass before the watch message arrives.
        Host.startBgTask();
        PebbleDictionary steps = new PebbleDictionary();
        // A message under key 1 whose last field is a Unix time in seconds, one minute ahead.
        steps.addString(1, "1200,340," + (System.currentTimeMillis() / 1000 + 60));
        Host.watchSends(steps);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Past the trial the message raises notification 3234 and csc stays 0 rather than taking
        // the message in.
        Host.waitFor(() -> shadowOf(notifications).getNotification(3234) != null);
        assertEquals(0, prefs.getInt("csc", -1));
    }

    @Test
    public void licenceItemOffersOptionsOrTellsItIsLicensed() throws Exception {
        Host.register();
        PlexFitMain main = Host.launch().get();
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // Drawer position 2 is the licence item; with isl unset it lists three options.
        drawer.performItemClick(null, 2, 2);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("Restore purchase", "Buy license", "Cancel"),
                Arrays.asList(shadowOf(options).getItems()));
        // Choosing Buy license does not itself set isl.
        shadowOf(options).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("isl", false));

        // Once isl is true, the same drawer item shows the already-licensed message instead of
        // options.
        prefs.edit().putBoolean("isl", true).commit();
        drawer.performItemClick(null, 2, 2);
        assertEquals(main.getString(R.string.already_licensed_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void ownedPurchaseIsRestoredAfterTheTrial() throws Exception {
        // PaidBilling reports the unlock owned, so even past the trial the app sets isl and hides
        // the card.
        Host.register(new PaidBilling());
        startedDaysAgo(16);
        PlexFitMain main = Host.launch().get();
        Host.waitFor(() -> prefs.getBoolean("isl", false));
        assertEquals(View.GONE, main.findViewById(R.id.license_card).getVisibility());
    }

    @Test
    public void purchaseLicensesAndNotifiesTheWebService() throws Exception {
        Host.register();
        // A known ANDROID_ID, which the web service must later list among its purchase ids.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5e1f0c2a9b7d4e36");
        PlexFitMain main = Host.launch().get();
        // Called directly with the product id and no details; it must set isl and hide the card at
        // once, before any service runs.
        main.onProductPurchased(PRODUCT, null);
        assertTrue(prefs.getBoolean("isl", false));
        assertEquals(View.GONE, main.findViewById(R.id.license_card).getVisibility());
        // The purchase also starts LicensePurchaseNotify, and running it must report this device's
        // id to the web service.
        Host.runStartedService(LicensePurchaseNotify.class);
        Host.waitFor(() -> Host.webService.getPurchaseIds().contains("5e1f0c2a9b7d4e36"));
    }

    /**
     * Sets iai and backdates afst by the given days plus one hour, so the elapsed time never sits
     * exactly on a day boundary. For example, 16 days gives 16 × 86,400,000 + 3,600,000 =
     * 1,386,000,000 ms ago.
     */
    private void startedDaysAgo(int days) {
        prefs.edit().putBoolean("iai", true).putLong("afst", System.currentTimeMillis() - days * DAY - 3600000).commit();
    }

    private static String text(PlexFitMain main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
