/*
 * Runs the main screen of a Pebble fitness companion app, joining the watch link, Google Fit
 * authorization, in-app licensing and a set of dashboard cards that each own part of the layout.
 * Lifecycle callbacks drive the work: onCreate builds the helpers, the cards and the Fit client,
 * onStart connects Fit and registers two local broadcast receivers, and onResume refreshes every
 * card. Background services report back through local broadcasts, which the status receiver routes
 * to the matching card or dialog. Default shared preferences hold all cross-call state, such as
 * the first-start time, the license flag and the foreground flag.
 */
package com.normetia.plexfit;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.getpebble.android.kit.PebbleKit;
import com.normetia.plexfit.Background.BgTask;
import com.normetia.plexfit.Background.CheckBGTask;
import com.normetia.plexfit.Background.LicensePurchaseNotify;
import com.normetia.plexfit.FAQ.FAQActivity;
import com.normetia.plexfit.UIHelper.PrefActivity;
import com.normetia.plexfit.constants.AppConstants;
import com.normetia.plexfit.cards.BikeCard;
import com.normetia.plexfit.cards.LicenseCard;
import com.normetia.plexfit.cards.PebbleCard;
import com.normetia.plexfit.cards.RefreshController;
import com.normetia.plexfit.cards.RunCard;
import com.normetia.plexfit.cards.SleepCard;
import com.normetia.plexfit.cards.SummaryCard;
import com.normetia.plexfit.dialogs.TutorialHelper;
import com.normetia.plexfit.dialogs.VersionUpdateNotifier;
import com.normetia.plexfit.navigation.NavigationAdapter;
import com.normetia.plexfit.navigation.NavigationItems;
import com.normetia.plexfit.database.ColumnDefinitionBuilder;
import com.normetia.plexfit.database.SleepRecord;
import com.normetia.plexfit.database.SleepSchema;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PlexFitMain extends AppCompatActivity
        implements BillingProcessor.IBillingHandler {

    /**
     * Guards every use of the Fit client; while it is true the client is never built, connected or
     * disconnected, and onActivityResult ignores the Fit request code.
     */
    private static boolean fitClientDisabled = false;
    /**
     * Checked one by one in requestPermissions; if any single entry is missing, the whole array is
     * requested at once.
     */
    public static final String[] requiredPermissions = new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.RECEIVE_BOOT_COMPLETED,
            Manifest.permission.INTERNET
    };
    /**
     * Set to the activity itself in onCreate, not to the application context, so dialogs built
     * with it attach to this screen.
     */
    protected Context appContext;
    protected SharedPreferences prefs;
    /**
     * One editor shared by every callback; each write is followed by commit, which saves it at
     * once and synchronously.
     */
    protected SharedPreferences.Editor prefsEditor;
    /**
     * Single-thread executor, so queued watch syncs run one after another in submission order;
     * shut down and set to null in onDestroy.
     */
    protected ExecutorService backgroundExecutor;
    /**
     * Never assigned here, so the permission request uses the int default of 0.
     */
    protected int permissionRequestCode;
    /**
     * Full firmware string including the tag, kept for the bug report; it is not cleared on
     * disconnect, so it holds the last connected watch's version.
     */
    private String pebbleOsVersion;
    private String countryCode;
    private View askForLikeCard;
    /**
     * True while a Google sign-in resolution activity is open, so repeated connection failures do
     * not launch a second one; kept across recreation through the saved instance state.
     */
    private boolean authPending = false;
    /**
     * Built in connectFitClient and used only to get authorization and start the background
     * services, since onConnected drops the connection right away.
     */
    private GoogleApiClient fitClient = null;
    private DrawerLayout drawerLayout;
    private BroadcastReceiver trialReceiver;
    private PebbleHelper appHelper;
    private RunCard runDataHandler;
    private BikeCard bikeDataHandler;
    private NavigationAdapter drawerAdapter;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Used only as the log tag for purchase messages.
     */
    private String purchaseType = "inapppurchase";
    private Toolbar toolbar;
    private TutorialHelper tutorialHelper;
    private VersionUpdateNotifier versionUpdateNotifier;
    private BillingProcessor billingHelper;
    private PebbleCard pebbleManager;
    private LicenseCard licenseManager;
    private SummaryCard summaryCard;
    private SleepCard sleepManager;
    private RefreshController refreshController;
    private BroadcastReceiver statusReceiver;
    private final long trialDuration = 259200000;
    private String logTag = "fitAuthorization";
    /**
     * Appended to a prefix in onCreate to form the key handed to the billing processor.
     */
    private static String keyTail = "YOUR_LICENSE_KEY_SUFFIX";

    /**
     * Updates the watch card from a live query of the connection, then queues a full sync on the
     * executor. With firmware 3.12.1 the card shows "Pebble OS Version: 3.12.1", while
     * pebbleOsVersion also gets the tag appended after a fourth dot. Called from onStart and again
     * whenever the connected broadcast arrives.
     */
    private void refreshPebbleStatus(){
        boolean isConnected = PebbleKit.isWatchConnected(this);
        if(isConnected) {
            PebbleKit.FirmwareVersionInfo firmware = PebbleKit.getWatchFWVersion(this);
            pebbleOsVersion = String.format("%d.%d.%d.%s", firmware.getMajor(), firmware.getMinor(), firmware.getPoint(), firmware.getTag());
            String versionText = String.format("Pebble OS Version: %d.%d.%d", firmware.getMajor(), firmware.getMinor(), firmware.getPoint());
            pebbleManager.setConnectionState(isConnected, versionText);
        }else{
            pebbleManager.setConnectionState(isConnected, null);
        }
        // The power check runs on the worker thread, so the sync happens only if the screen is
        // still on when the task is finally dequeued, which may be after earlier queued syncs have
        // finished.
        backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                PowerManager pwr = (PowerManager)getSystemService(POWER_SERVICE);
                if (pwr.isScreenOn()) {
                    appHelper.syncAll(true);
                }
            }
        });
    }

    /**
     * Maps drawer rows to actions by position alone, so the order of NavigationItems.items must
     * match these cases.
     */
    public class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            switch (position)
            {
                case 0:
                    versionUpdateNotifier.showInstallDialog(appHelper);
                    break;
                // The switching flag is committed before leaving, so the coming onPause does not
                // mark the app as closed or notify the watch.
                case 1:
                    prefsEditor.putBoolean("pref_switching_app",true).commit();
                    appContext.startActivity(new Intent(appContext, PrefActivity.class));
                    break;
                case 2:
                        // The "isl" flag is the stored license state, written by the purchase
                        // callbacks; unlicensed users get the options list and licensed users only
                        // an information dialog.
                        if(!prefs.getBoolean("isl",false)){
                            new AlertDialog.Builder(appContext)
                                    .setTitle(R.string.license_title_option)
                                    .setItems(R.array.license_options, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which)
                                            {
                                                // Option 0 re-checks the premium purchase already
                                                // known to the billing processor and, when it is
                                                // owned, reports it to the license card; when it is
                                                // not owned nothing happens.
                                                case 0:
                                                    if(billingHelper.isPurchased("com.normetia.plexfit.pebble.premiumunlock"))
                                                        licenseManager.onInventoryReceived(true,true);
                                                    break;
                                                // Option 1 starts a new purchase; any result comes
                                                // back through onProductPurchased via
                                                // onActivityResult.
                                                case 1:
                                                    licenseManager.startPurchase();
                                                    break;
                                                case 2:
                                                    dialog.cancel();
                                                    break;
                                            }
                                        }
                                    })
                                    .show();

                        }else{
                            new AlertDialog.Builder(appContext)
                                   .setTitle(R.string.license_info_title)
                                   .setMessage(R.string.already_licensed_text)
                                   .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                       @Override
                                       public void onClick(DialogInterface dialog, int which) {
                                           dialog.dismiss();
                                       }
                                   }).create().show();
                    }
                    break;
                case 3:
                    prefsEditor.putBoolean("pref_switching_app", true).commit();
                    appContext.startActivity(new Intent(appContext, FAQActivity.class));
                    break;
                // Builds a plain-text diagnostic report from watch and preference state. Missing
                // calibration values print the -99 default, and an unset sleep window prints
                // "23-7". Sleep detection is reported as the inverse of the "mst" flag, so "mst"
                // false prints true.
                case 4:
                    StringBuilder diagInfo = new StringBuilder();
                    diagInfo.append("\n\n");
                    // Each watch version line is added only when known, so a watch that never
                    // connected adds neither.
                    if(pebbleOsVersion != null)
                        diagInfo.append(String.format("Pebble OS Version: %s\n", pebbleOsVersion));
                    if(pebbleManager.getVersion() != null)
                        diagInfo.append(String.format("Pebble PlexFit Version: %s\n", pebbleManager.getVersion()));

                    diagInfo.append(String.format("Android PlexFit Version: %s\n", "3.5.0"))
                            .append(String.format("Calibration Offset: %d\n", prefs.getInt("cao", -99)))
                            .append(String.format("Calibration SQ Offset: %d\n", prefs.getInt("csqao", -99)))
                            .append(String.format("Sleep Detection: %b\n", !prefs.getBoolean("mst", false)))
                            .append(String.format("Configured Sleep Time: %d-%d\n",
                            prefs.getInt("sstrtime", 23),
                            prefs.getInt("sstptime", 7)))
                            .append("Step Import Logs ----------------------------------->\n")
                            .append(prefs.getString("importlog", "") + "\n");
                    // Control then falls into the default branch, which only breaks, so nothing
                    // more happens after the report is sent.
                    PebbleHelper.sendBugReport(appContext, diagInfo.toString());
                default:
                    break;
            }
        }
    }

    /**
     * Resets card visibility on every resume: the battery overlay is shown, the battery notice and
     * version cards are hidden, and the rating card appears only if it was never dismissed and
     * more than three days have passed since the first start. For example, a first start four days
     * ago gives 345600000 ms, which exceeds 259200000, so the card shows; with no stored start
     * time the difference is 0 and it stays hidden.
     */
    private void refreshCards(){
        findViewById(R.id.overlay_battery_view).setVisibility(View.VISIBLE);
        findViewById(R.id.battnotice_card).setVisibility(View.GONE);
        findViewById(R.id.version_cardview).setVisibility(View.GONE);

        // show the rating card three days after the first start unless it was dismissed
        if( !prefs.getBoolean("pref_aslc", false) &&
            (System.currentTimeMillis() - prefs.getLong("afst",System.currentTimeMillis())) > 259200000 )
            askForLikeCard.setVisibility(View.VISIBLE);
        else askForLikeCard.setVisibility(View.GONE);

        // The sleep card decides its own visibility after the fixed cards are set.
        sleepManager.updateCardVisibility();

    }

    /**
     * Registers on the local broadcast manager, so intents arrive only when sent through that
     * manager within this process. Called from onStart and paired with unregisterReceivers in
     * onStop; calling it twice without an unregister in between would register a second set of
     * receivers.
     */
    private void registerReceivers(){
        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch(action){
                    // The summary is refreshed on every confirmation, but the spinner, tutorial
                    // overlay and toast are handled only when the user started a pull-to-refresh.
                    case "plexfit_import_confirmed":
                        Log.i(logTag,"Received import confirmation");
                        summaryCard.updateSummary(countryCode, true);
                        if(refreshController.getRefreshLayout() != null && refreshController.getRefreshLayout().isRefreshing())
                        {
                            findViewById(R.id.overlay_tutorial).setVisibility(View.GONE);
                            refreshController.getRefreshLayout().setRefreshing(false);
                            Toast.makeText(context,
                                    getResources().getString(R.string.sync_success), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    // Same as the confirmation case except the summary is left alone and a
                    // different toast is shown.
                    case "plexfit_no_new_data":
                        Log.i(logTag, "Received no new data confirmation");
                        if(refreshController.getRefreshLayout() != null && refreshController.getRefreshLayout().isRefreshing())
                        {
                            findViewById(R.id.overlay_tutorial).setVisibility(View.GONE);
                            refreshController.getRefreshLayout().setRefreshing(false);
                            Toast.makeText(context,
                                    getResources().getString(R.string.sync_success_but_bad_data), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    // Asks the user before restoring the counters that the reset intent carries.
                    case "plexfit_data_reset":
                        Log.i(logTag, "Received reset data");
                        if(refreshController.getRefreshLayout() != null && refreshController.getRefreshLayout().isRefreshing())
                        {
                            findViewById(R.id.overlay_tutorial).setVisibility(View.GONE);
                            refreshController.getRefreshLayout().setRefreshing(false);
                            new AlertDialog.Builder(PlexFitMain.this)
                                    .setTitle(R.string.data_reset_title)
                                    .setMessage(R.string.data_reset_body)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // restore steps count and update lut
                                            BgTask.stepCount = intent.getIntExtra("csc", BgTask.stepCount);
                                            // Each counter falls back to the current in-memory
                                            // value when the intent lacks it, so a missing extra
                                            // rewrites the same number. The static service field
                                            // and the stored preference are both updated so they
                                            // agree.
                                            prefsEditor.putInt("csc",BgTask.stepCount).commit();
                                            BgTask.activeSecondCount = intent.getIntExtra("cat", BgTask.activeSecondCount);
                                            prefsEditor.putInt("cat",BgTask.activeSecondCount).commit();
                                            // With no "lpst" extra, 0 is stored; the last-update
                                            // time is then set to now so the summary counts from
                                            // this moment.
                                            prefsEditor.putInt("lpst",
                                                    intent.getIntExtra("lpst",0)).commit();
                                            prefsEditor.putLong("lut",System.currentTimeMillis()).commit();
                                            summaryCard.updateSummary(countryCode, true);
                                        }
                                    })
                                    .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // cancel
                                            dialog.cancel();
                                        }
                                    })
                                    .create().show();
                        }
                        break;
                    // The card first shows the firmware text from the intent extra, then
                    // refreshPebbleStatus queries the watch again, which may replace that text and
                    // also queues a sync.
                    case "com.getpebble.action.PEBBLE_CONNECTED":
                        Log.i(logTag, "Received Pebble Connected Intent");
                        pebbleManager.setConnectionState(true, intent.getStringExtra("pebble_fwversion"));
                        refreshPebbleStatus();
                        break;
                    // The battery overlay is shown again on disconnect, matching the reset done in
                    // refreshCards.
                    case "com.getpebble.action.PEBBLE_DISCONNECTED":
                        Log.i(logTag, "Received Pebble Disconnected Intent");
                        pebbleManager.setConnectionState(false, null);
                        findViewById(R.id.overlay_battery_view).setVisibility(View.VISIBLE);
                        break;
                    case "plexfit_version_info_received":
                        Log.i(logTag, "Received version info");
                        // After the battery update there is no break, so control continues into
                        // the next case and the version notifier also handles this intent.
                        pebbleManager.updateBattery(intent);
                    case "plextfit_new_version_available":
                        // version info request callback
                        versionUpdateNotifier.handleVersionIntent(intent);
                        break;
                    case "plexfit_sleep_data_received":
                        // Builds a record from the intent extras; the start time defaults to now,
                        // and the awake, total and deep durations default to 0 when absent.
                        SleepRecord record = new SleepRecord()
                                .setEntryDate(System.currentTimeMillis())
                                .setSleepStartTime(intent.getLongExtra("plexfit_sleep_start", System.currentTimeMillis()))
                                .setSleepData(intent.getStringExtra("plexfit_sleep_data"))
                                .setAwakeTime(intent.getIntExtra("plexfit_sleep_summary", 0))
                                .setTotalTime(intent.getIntExtra("plexfit_sleep_total", 0))
                                .setDeepTime(intent.getIntExtra("plexfit_sleep_deep",0));
                        sleepManager.showSleepData(record);
                        break;
                    case "plexfit_no_calibration_found":
                        versionUpdateNotifier.showNoCalibrationDialog();
                        break;
                    // Shares the exported file through any app that accepts ACTION_SEND, with the
                    // MIME type taken from the file extension. Any exception, such as a null path
                    // making new File throw or no app able to handle the intent, ends in the error
                    // dialog.
                    case "plexfit_sleep_data_exported_ready":
                        try {
                            String path = intent.getStringExtra("sleep_data_exported_file_path");
                            File exportedFile = new File(path);
                            Uri uri = Uri.fromFile(exportedFile);
                            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                            Intent intentSend = new Intent(Intent.ACTION_SEND);
                            intentSend.setDataAndType(uri, type);
                            intentSend.putExtra(Intent.EXTRA_TEXT, intent.getStringExtra("sleep_data_raw_extra"));
                            intentSend.putExtra(Intent.EXTRA_TITLE, intent.getStringExtra("sleep_data_title_extra"));
                            intentSend.putExtra(Intent.EXTRA_SUBJECT, intent.getStringExtra("sleep_data_title_extra"));
                            startActivity(intentSend);
                        }catch(Exception e){
                            PebbleHelper.showMessageDialog(PlexFitMain.this, "Error", "An error has occurred and sleep data could not be exported. Please try again later.");
                        }
                        break;
                    case "plexfit_no_sleep_data":
                        PebbleHelper.showMessageDialog(PlexFitMain.this, "No Data Found", "No sleep data found for the selected date");
                        break;
                    case "plexfit_cannot_export_sleep_data":
                        PebbleHelper.showMessageDialog(PlexFitMain.this, "Error", "An error has occurred and sleep data could not be exported. Please try again later.");
                        break;
                    // Run and bike cards reload their own data when their services report it is
                    // ready.
                    case "plexfit_run_data_ready_intent":
                        runDataHandler.refresh();
                        break;
                    // The bike case falls through into the group below, which only breaks.
                    case "plexfit_bike_data_ready_intent":
                        bikeDataHandler.refresh();
                    // These actions are registered in the filter but have no handling here, so
                    // they are received and dropped.
                    case "plexfit_calibration_updated":
                    case "plexfit_calibration_restored":
                    case "plexfit_sleep_setting_restored":
                    case "plexfit_pebble_present":
                    default:
                        break;
                }
            }
        };
        // Every action handled by the switch must be added here, or it is never delivered.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("plexfit_import_confirmed");
        intentFilter.addAction("plexfit_no_new_data");
        intentFilter.addAction("plexfit_data_reset");
        intentFilter.addAction("com.getpebble.action.PEBBLE_CONNECTED");
        intentFilter.addAction("com.getpebble.action.PEBBLE_DISCONNECTED");
        intentFilter.addAction("plexfit_version_info_received");
        intentFilter.addAction("plextfit_new_version_available");
        intentFilter.addAction("plexfit_calibration_updated");
        intentFilter.addAction("plexfit_calibration_restored");
        intentFilter.addAction("plexfit_sleep_data_received");
        intentFilter.addAction("plexfit_sleep_setting_restored");
        intentFilter.addAction("plexfit_pebble_present");
        intentFilter.addAction("plexfit_no_calibration_found");
        intentFilter.addAction("plexfit_sleep_data_exported_ready");
        intentFilter.addAction("plexfit_no_sleep_data");
        intentFilter.addAction("plexfit_cannot_export_sleep_data");
        intentFilter.addAction("plexfit_run_data_ready_intent");
        intentFilter.addAction("plexfit_bike_data_ready_intent");

        LocalBroadcastManager.getInstance(appContext).registerReceiver(statusReceiver,intentFilter);

        // Re-queries owned purchases when the trial ends or the start time changes. On a
        // start-time update the query runs only when at least 1296000000 ms (15 days) have passed
        // since the first start; for example, 16 days gives 1382400000 ms, so it runs.
        trialReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().contentEquals("plexfit_trial_expired"))
                {
                    billingHelper.loadOwnedPurchasesFromGoogle();
                }else if(intent.getAction().contentEquals("plexfit_start_time_updated"))
                {
                    if(System.currentTimeMillis() - (prefs.getLong("afst", System.currentTimeMillis())) >= 1296000000L)
                    {
                        billingHelper.loadOwnedPurchasesFromGoogle();
                    }
                }
            }
        };
        IntentFilter trialFilter = new IntentFilter();
        trialFilter.addAction("plexfit_trial_expired");
        trialFilter.addAction("plexfit_start_time_updated");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(trialReceiver, trialFilter);
    }

    /**
     * Each unregister is wrapped on its own, so a receiver that was never registered or is already
     * removed does not stop the other from being removed or break onStop.
     */
    private void unregisterReceivers(){
        try {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(statusReceiver);
        }catch(Exception e)
        {
        }
        try {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(trialReceiver);
        }catch(Exception e)
        {
        }
    }

    // Build the google fit client
    private void connectFitClient(){
        // Only builds the client; the connection itself is started in onStart. It asks for read
        // and write access to activity, body and location data through the history, sessions and
        // recording APIs.
        fitClient = new GoogleApiClient.Builder(this)
                .addApi(Fitness.HISTORY_API)
                .addApi(Fitness.SESSIONS_API)
                .addApi(Fitness.RECORDING_API)
                .addScope(new Scope(Scopes.FITNESS_ACTIVITY_READ_WRITE))
                .addScope(new Scope(Scopes.FITNESS_BODY_READ_WRITE))
                .addScope(new Scope(Scopes.FITNESS_LOCATION_READ_WRITE))
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnectionSuspended(int cause) {
                        // Only logs; a suspended client is not reconnected here.
                        if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) {
                            Log.i(logTag, "Connection lost.  Cause: Network Lost.");
                        } else if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED) {
                            Log.i(logTag, "Connection lost.  Reason: Service Disconnected");
                        }
                    }

                    // On success it records "ifp", makes sure both background services run, and
                    // then drops this activity's connection.
                    @Override
                    public void onConnected(Bundle bundle) {
                        Log.i(logTag, "Connected!!!");
                        // "ifp" is what onResume checks before showing the tutorial, so the
                        // tutorial can appear only after a successful connection.
                        prefsEditor.putBoolean("ifp",true).commit();
                        boolean bgRunning = prefs.getBoolean("bg_running",false);
                        // The main service is started unless the stored flag says it is running
                        // and the service's static flag confirms it; a stale stored flag alone
                        // does not stop a restart.
                        if(!bgRunning ||
                                (prefs.getBoolean("bg_running",false) && !BgTask.isRunning)) {
                            startService(new Intent(PlexFitMain.this, BgTask.class));
                            Log.i(logTag, "Successfully launched bg task");
                        }
                        if(!CheckBGTask.isRunning) {
                            startService(new Intent(PlexFitMain.this, CheckBGTask.class));
                            Log.i(logTag, "Successfully launched bg check task");
                        }
                        // The client is disconnected as soon as it connects; the log line below is
                        // written whether or not a disconnect took place.
                        if(fitClient != null && fitClient.isConnected()) {
                            fitClient.disconnect();
                        }
                        Log.i(logTag, "Disconnecting foreground client");

                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        Log.i(logTag, "Connection failed. Cause: " + result.toString());
                        // Errors with no resolution show the Play Services dialog with request
                        // code 0, which onActivityResult does not treat as a Fit result.
                        if (!result.hasResolution()) {
                            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), PlexFitMain.this, 0);
                            dialog.show();
                            return;
                        }
                        // Only one resolution at a time; authPending is set before the activity
                        // starts, so a failure arriving in between is ignored.
                        if (!authPending) {
                            try {
                                Log.i(logTag, "Attempting to resolve failed connection");
                                authPending = true;
                                // Request code 1 is the value onActivityResult matches to resume
                                // the Fit connection.
                                result.startResolutionForResult(PlexFitMain.this, 1);
                            } catch (IntentSender.SendIntentException e) {
                                Log.e(logTag, "Exception while starting resolution activity", e);
                            }
                        }
                    }
                })
                .build();

    }

    /**
     * Counts missing permissions and, if there is at least one, requests the full list, including
     * ones already granted. The result goes to the default permission callback, which is not
     * overridden here.
     */
    private void requestPermissions()
    {
        int permissionAsk = 0;
        for (String permission : requiredPermissions)
            if (ContextCompat.checkSelfPermission(PlexFitMain.this,
                    permission) != PackageManager.PERMISSION_GRANTED)
                permissionAsk++;

        if(permissionAsk > 0)
        {
            ActivityCompat.requestPermissions(PlexFitMain.this,
                    requiredPermissions,
                    permissionRequestCode);
        }
    }

    @Override
    public void onBillingError(int i, Throwable throwable) {
    }

    /**
     * Acts only on the premium unlock product: stores the license flag, updates the trial notice,
     * and starts a notify service with the device's secure Android ID as the confirmation id.
     */
    @Override
    public void onProductPurchased(String s, TransactionDetails purchase) {
        Log.i(purchaseType, "Purchase is successful");
        if (s.equals("com.normetia.plexfit.pebble.premiumunlock")) {
            Toast.makeText(this,
                    "Purchased successfully. Thank you for your support.", Toast.LENGTH_SHORT)
                    .show();
            prefsEditor.putBoolean("isl",true).commit();
            licenseManager.updateTrialNotice();

            startService(new Intent(getApplicationContext(), LicensePurchaseNotify.class)
                    .putExtra("purchase_confirmation_id",
                            Settings.Secure.getString(appContext.getContentResolver(),
                                    Settings.Secure.ANDROID_ID)));
        }
    }

    /**
     * Syncs the stored license flag with what the billing processor reports as owned. When the
     * premium product is not owned, the flag is written false and the trial-expired card is shown
     * once more than 15 days (1296000000 ms) have passed since the first start. The query time is
     * stored under "llq" in both cases.
     */
    @Override
    public void onPurchaseHistoryRestored() {

        if (billingHelper.isPurchased("com.normetia.plexfit.pebble.premiumunlock")) {
            prefsEditor.putBoolean("isl",true).commit();
            licenseManager.updateTrialNotice();
        }else{
            // does not own the premium purchase
            prefsEditor.putBoolean("isl",false).commit();
            if(!prefs.getBoolean("isl", false)) {
                if((System.currentTimeMillis() - (prefs.getLong("afst",System.currentTimeMillis()))) > 1296000000L)
                    licenseManager.showLicenseCard(getResources().getString(R.string.trial_expired_title), getResources().getString(R.string.trial_expired_content));
            }
        }
        prefsEditor.putLong("llq", System.currentTimeMillis()).commit();
    }

    /**
     * Owned purchases are loaded as soon as billing is ready, so the license state is refreshed on
     * each start of the billing processor.
     */
    @Override
    public void onBillingInitialized() {
        billingHelper.loadOwnedPurchasesFromGoogle();
    }

    /**
     * Handles the Fit sign-in result first, then passes every result to the billing processor;
     * super sees only results that billing did not consume. On a successful Fit result the client
     * reconnects unless a connection is already under way, and the tutorial is offered.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        if (!fitClientDisabled && requestCode == 1) {
            authPending = false;
            if (responseCode == RESULT_OK) {

                // The connection check stops a second connect when onStart has already started
                // one.
                if (!fitClient.isConnecting() && !fitClient.isConnected()) {
                    fitClient.connect();
                }
                tutorialHelper.showFirstRunTutorial(drawerLayout,versionUpdateNotifier);
            }
        }
        if(!billingHelper.handleActivityResult(requestCode, responseCode, intent)) {
            super.onActivityResult(requestCode, responseCode, intent);
        }
    }

    /**
     * The drawer toggle must see configuration changes to keep its icon in step after rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * The order matters: helpers and cards are created before preferences are read, the
     * first-start time is fixed before anything that measures the trial or rating delay, and the
     * saved authPending is restored before the Fit client is built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new);

        // The executor is created first because the refresh controller and later watch syncs
        // submit work to it.
        backgroundExecutor = Executors.newSingleThreadExecutor();
        appHelper = new PebbleHelper(PlexFitMain.this);
        appContext = this;
        // card handlers
        runDataHandler = new RunCard(this);
        bikeDataHandler = new BikeCard(this);
        pebbleManager = new PebbleCard(this);
        summaryCard = new SummaryCard(this);
        sleepManager = new SleepCard(this);

        tutorialHelper = new TutorialHelper(this, appHelper);
        versionUpdateNotifier = new VersionUpdateNotifier(this);
        billingHelper = new BillingProcessor(PlexFitMain.this, "YOUR_LICENSE_KEY_PREFIX" + keyTail, this);
        licenseManager = new LicenseCard(this,billingHelper);

        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        prefsEditor = prefs.edit();
        // Runs once per install: "iai" marks that the first-start time "afst" has been recorded,
        // so later launches keep the original value that every trial and rating check measures
        // from.
        if(!prefs.getBoolean("iai",false)) {
            prefsEditor.putBoolean("iai", true).commit();
            prefsEditor.putLong("afst", System.currentTimeMillis()).commit();
        }

        refreshController = new RefreshController(this, backgroundExecutor, appHelper);
        refreshController.setupActionsMenu();

        // Restoring authPending stops a recreated activity from starting a second sign-in
        // resolution while the first is still open.
        if(!fitClientDisabled) {
            if (savedInstanceState != null) {
                authPending = savedInstanceState.getBoolean("auth_state_pending");
            }
            connectFitClient();
        }

        refreshController.setupRefresh();

        drawerList = (ListView)findViewById(R.id.left_drawer);
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        drawerAdapter = new NavigationAdapter(appContext, NavigationItems.items);
        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnItemClickListener(new DrawerItemClickListener());

        if(toolbar != null)
        {
            toolbar.setTitle(getResources().getString(R.string.app_name));
            setSupportActionBar(toolbar);
        }

        // The overrides only call through to the toggle's default handling.
        drawerToggle = new ActionBarDrawerToggle(this,drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close)
        {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };

        // The toggle listens for drawer events so its icon follows the open and closed state.
        drawerLayout.setDrawerListener(drawerToggle);

        askForLikeCard = findViewById(R.id.ask_for_like_card);
        // Both rating buttons set "pref_aslc", which makes refreshCards keep the card hidden from
        // then on.
        findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefsEditor.putBoolean("pref_aslc",true).commit();
                askForLikeCard.setVisibility(View.GONE);
                Toast.makeText(appContext, "Thank you. This card will not be shown again.", Toast.LENGTH_LONG).show();
            }
        });

        findViewById(R.id.goToAppStoreButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefsEditor.putBoolean("pref_aslc", true).commit();
                askForLikeCard.setVisibility(View.GONE);
                Toast.makeText(appContext,"Thank you very much for supporting PlexFit", Toast.LENGTH_LONG).show();
                appHelper.openAppStore(appContext);
            }
        });

    }

    /**
     * Tears down in order: the Fit connection, the billing processor, the sleep card, then the
     * executor. Each step except the billing release swallows its own exceptions, so one failure
     * does not skip the rest.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(!fitClientDisabled) {
            try {
                if (fitClient != null && fitClient.isConnected()) {
                    fitClient.disconnect();
                    fitClient = null;
                }
            } catch (Exception e) {
            }
        }

        if(billingHelper != null)
            billingHelper.release();

        try
        {
            // The sleep card's database is closed before the executor shuts down; failures are
            // ignored so teardown still finishes.
            sleepManager.close();

        }catch (Exception e){

        }

        try
        {
            // shutdownNow interrupts a running sync and discards queued ones; the field is then
            // null, so no work can be submitted after destroy.
            backgroundExecutor.shutdownNow();
            backgroundExecutor = null;
        } catch (Exception e) {

        }

    }

    /**
     * Unless the drawer opened another screen of this app, the app is marked as not in the
     * foreground and the watch is told it has closed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        boolean isSwitchingApps = prefs.getBoolean("pref_switching_app", false);
        if(!isSwitchingApps) { // if were not switching apps
            prefsEditor.putBoolean("pref_app_foreground", false).commit();
            appHelper.sendAppClosed();
        }
    }

    /**
     * Syncing after the activity's own restore gives the drawer icon the right state on first
     * show.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    /**
     * Refreshes every card on each return to the screen, requests missing permissions on Android
     * 6.0 and later, marks the app as in the foreground, and launches the watch app by its UUID.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The country code is read before the summary updates below, which take it as a parameter.
        countryCode = PebbleHelper.getCountryCode(appContext);

        refreshCards();
        boolean firstRun = prefs.getBoolean("ifp", false);

        // Depends on "ifp", which is set once a Fit connection succeeds, so the tutorial call is
        // skipped until then.
        if(firstRun)
            tutorialHelper.showFirstRunTutorial(drawerLayout,versionUpdateNotifier);

        // show goal stats if available accordingly to time period
        summaryCard.updateSummary(countryCode, false);
        summaryCard.updateGreeting();
        // The sleep card loads today's date, formatted in the sleep schema's date format.
        sleepManager.loadDate(ColumnDefinitionBuilder.formatTimestamp(System.currentTimeMillis(), SleepSchema.dateFormat));
        runDataHandler.refresh();
        bikeDataHandler.refresh();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions();
        }

        prefsEditor.putBoolean("pref_app_foreground", true).commit();
        PebbleKit.startAppOnPebble(appContext, AppConstants.appUuid);
    }

    /**
     * Saves authPending so a recreated activity knows a sign-in resolution is still open.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("auth_state_pending", authPending);
    }

    /**
     * Connects Fit, repairs the stored last-update time, registers the receivers, refreshes the
     * watch status and checks the license.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if(!fitClientDisabled) {
            Log.i(logTag, "Connecting...");
            fitClient.connect();
        }
        // reset the last update time if it cannot be read
        try
        {
            // The read is done only to test it: getLong throws if "lut" was stored with another
            // type, and then the entry is replaced with the current time.
            prefs.getLong("lut", System.currentTimeMillis());

        }catch (Exception e){

            prefsEditor.remove("lut").commit();
            prefsEditor.putLong("lut", System.currentTimeMillis()).commit();
        }
        registerReceivers();
        refreshPebbleStatus();
        licenseManager.checkLicense();

    }

    /**
     * Undoes onStart: drops a live Fit connection and unregisters both receivers, and also clears
     * the "prefssd" preference each time the screen stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!fitClientDisabled) {
            if(fitClient != null && fitClient.isConnected())
                fitClient.disconnect();
        }
        prefsEditor.remove("prefssd").commit();
        unregisterReceivers();
    }
}
