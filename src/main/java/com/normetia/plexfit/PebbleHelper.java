/*
 * Wraps the Pebble companion-app work and a set of static utilities for time arithmetic, version
 * comparison, locale lookup, dialogs and intents. Watch traffic goes through one single-thread
 * executor, so sends run in the order they were submitted and never overlap; each sending method
 * re-creates the executor when it finds it shut down. After shutdown is called, the next send
 * therefore starts a fresh executor. The same stored context is used to start the watchapp, push
 * PebbleDictionary payloads to the app UUID in AppConstants and close it, depending on preferences
 * read through the instance's SharedPreferences.
 */
package com.normetia.plexfit;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.normetia.plexfit.constants.AppConstants;
import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;
import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Class containing helper methods for communicating with a Pebble smart watch.
 */
public class PebbleHelper
{
    /**
     * Context passed to every PebbleKit call made from executor tasks, so it must outlive any
     * queued work.
     */
    private Context context;

    /**
     * A single worker thread keeps watch messages strictly ordered, for example the
     * start-then-send sequence in sendMessage.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private SharedPreferences prefs;

    /**
     * Caches the default SharedPreferences for sendAppClosed; the executor is already created by
     * its field initializer.
     */
    public PebbleHelper(Context context)
    {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void shutdown()
    {
        try
        {
            // Already-queued tasks still run after this call; only new submissions are refused
            // until a send method replaces the executor.
            executor.shutdown();
        }
        catch (Exception e)
        {
        }
    }


    /**
     * Subtracts today's local midnight from time, so a timestamp from another day gives a value
     * outside one day, possibly negative.
     */
    public static long timeOfDayMillis(long time)
    {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return time - cal.getTimeInMillis();
    }

    /**
     * Only the hour is set on the current calendar, so minutes are ignored by both patterns; hour
     * 15 gives "15" in 24-hour mode or "3 PM" in a 12-hour English locale.
     */
    public static String formatHour(int hour, Context context)
    {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);

        SimpleDateFormat sdf;
        if (DateFormat.is24HourFormat(context))
            sdf = new SimpleDateFormat("H");
        else
            sdf = new SimpleDateFormat("h a");

        return sdf.format(cal.getTime());
    }


    /**
     * Opens the watchapp in the pebble store.
     */
    public static void openAppStore(Context context)
    {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse("pebble://appstore/APPSTORE_APP_ID"));
        // setFlags replaces any earlier flags, and Android applies FLAG_ACTIVITY_CLEAR_TASK only
        // together with the NEW_TASK flag added next.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Returns true if version 1 is older than version2. Versions in the format 1.25.1
     */
    public static boolean isOlderVersion(String version1, String version2)
    {
        // Missing input, or a version without a dot, counts as older, which makes callers treat it
        // as needing an update.
        if (version1 == null || version2 == null || !version1.contains(".") || !version2.contains("."))
            return true;

        try
        {
            // Splitting on runs of non-digits turns "1.25.1" into ["1","25","1"]; a leading
            // non-digit such as "v1.2" yields an empty first element whose parse throws and ends
            // in the true return below.
            String[] v1digits = version1.split("[^0-9]+");
            String[] v2digits = version2.split("[^0-9]+");

            int i = 0;
            while (true)
            {
                int currV1 = Integer.parseInt(v1digits[i]);
                int currV2 = Integer.parseInt(v2digits[i]);
                if (currV1 < currV2)
                {
                    return true;
                }
                else if (currV1 > currV2)
                {
                    return false;
                }
                // Comparison stops at the shorter array, so "1.2" against "1.2.5" returns false: a
                // shared prefix counts as not older. With "1.25.1" against "1.3", index 1 compares
                // 25 with 3 and returns false.
                if (i >= Math.min(v1digits.length, v2digits.length) - 1)
                {
                    return false;
                }
                i++;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return true;

    }

    /**
     * Gets a formatted string labeling how long ago data was last updated.
     */
    public static String getLastUpdatedText(long lastUpdated)
    {
        // Stays empty when lastUpdated is zero or negative, when the timestamp is less than a
        // second old, or when it lies in the future.
        String lastUpdatedText = "";
        if (lastUpdated > 0)
        {
            long diff = System.currentTimeMillis() - lastUpdated;
            // Integer division truncates, so 5,400,000 ms (90 minutes) prints "Last updated 1
            // hours ago"; Math.round receives an already whole value.
            if (diff / (1000 * 60 * 60) > 0)
            {
                lastUpdatedText = String.format("Last updated %d hours ago", Math.round(diff / (1000 * 60 * 60)));
            }
            else if (diff / (1000 * 60) > 0)
            {
                lastUpdatedText = String.format("Last updated %d min ago", Math.round(diff / (1000 * 60)));
            }
            else if (diff / 1000 > 0)
            {
                lastUpdatedText = String.format("Last updated %s sec ago", Math.round(diff / 1000));
            }
        }

        return lastUpdatedText;
    }

    public static String getCountryCode(Context context)
    {
        String countryCode = null;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The SI-unit preference forces "sg" and skips the telephony lookup entirely.
        if (prefs.getBoolean("pref_si_unit", false))
        {
            countryCode = "sg";
        }
        else
        {
            try
            {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                String simCountry = tm.getSimCountryIso();
                if (simCountry != null)
                {
                    return simCountry.toLowerCase(Locale.US).trim();
                }

                // For a CDMA phone with no SIM country the network lookup is skipped and the
                // method falls through to return null; any exception thrown along the way also
                // yields null.
                if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)
                {
                    String networkCountry = tm.getNetworkCountryIso();

                    if (networkCountry != null)
                    {
                        return networkCountry.toLowerCase(Locale.US).trim();
                    }
                    else
                    {
                        // get local locale
                        String localCountry = Locale.getDefault().getCountry();
                        return localCountry.toLowerCase().trim();
                    }
                }
            }
            catch (Exception e)
            {
            }
        }

        return countryCode;
    }


    public static void sendBugReport(Context context, String msg)
    {
        Intent i = new Intent(Intent.ACTION_SEND);
        // The rfc822 type limits the chooser to apps that handle email; without any, the chooser
        // launch throws and a toast is shown instead.
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@example.com"});
        i.putExtra(Intent.EXTRA_SUBJECT, "Bug Report");
        i.putExtra(Intent.EXTRA_TEXT, msg);
        try
        {
            context.startActivity(Intent.createChooser(i, "Send Bug Report Via..."));
        }
        catch (ActivityNotFoundException ex)
        {
            Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    public static void showMessageDialog(Context context, String title, String message)
    {
        AlertDialog.Builder messageDialog = new AlertDialog.Builder(context);
        messageDialog.setTitle(title).setMessage(message)
                .setNeutralButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Cancelling just dismisses the dialog; no result is passed back to the
                        // caller.
                        dialog.cancel();
                    }
                }).create().show();
    }

    public static String formatDuration(int duration)
    {
        // Duration is in seconds: 3725 splits into 1 hour, 2 minutes and 5 seconds, giving
        // "01:02:05". Hours above 99 print with more digits.
        int hours = duration / 3600;
        int minutes = (duration % 3600) / 60;
        int seconds = duration % 3600 % 60;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Checks if date matches current date
     */
    public static boolean isSameDay(long date)
    {
        boolean sameDay = false;
        Calendar cal1 = Calendar.getInstance();
        // Both day-of-year and year must match, since the same day-of-year recurs every year.
        int currentDay = cal1.get(Calendar.DAY_OF_YEAR);
        int currentYear = cal1.get(Calendar.YEAR);

        // Reusing the calendar is fine because the current values were read before it was moved to
        // date.
        cal1.setTimeInMillis(date);
        int day = cal1.get(Calendar.DAY_OF_YEAR);

        if (currentDay == day && currentYear == cal1.get(Calendar.YEAR))
        {
            sameDay = true;
        }
        return sameDay;
    }

    public static boolean isPackageInstalled(Context context, String packagename)
    {
        boolean found = true;
        PackageManager pm = context.getPackageManager();
        try
        {
            // Only the lookup's success matters; the returned info is discarded.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            found = false;
        }

        return found;
    }

    /**
     * Calculates the time in ms remaining until midnight.
     */
    public static long millisUntilEndOfDay()
    {
        Calendar cal = Calendar.getInstance();
        long nowMillis = cal.getTimeInMillis();

        // Adjust the cal to the end of the hour, then to the end of the day
        int mins = cal.get(Calendar.MINUTE);
        int hours = cal.get(Calendar.HOUR_OF_DAY);
        // Seconds and milliseconds are left as they are. At 22:15:30 the calendar moves to
        // 23:00:30 and then 00:00:30, so the result is 6,300,000 ms, the time to midnight plus the
        // current seconds.
        cal.add(Calendar.MINUTE, 60 - mins);
        cal.add(Calendar.HOUR_OF_DAY, 23 - hours);

        long triggerTime = cal.getTimeInMillis();
        return triggerTime - nowMillis;
    }


    /**
     * Returns updated at text.
     */
    public static String getUpdatedAtText()
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());

        // HH:mm is always 24-hour, unlike formatHour, and uses the device's default time zone.
        return String.format("Updated at %s", new SimpleDateFormat("HH:mm").format(cal.getTime()));
    }

    public static int getTimezoneOffsetSeconds()
    {
        TimeZone timeZone = TimeZone.getDefault();

        // Current time shifted by the zone's raw offset, plus DST savings while daylight time is in effect
        long currentTime = System.currentTimeMillis();
        if (timeZone.inDaylightTime(new Date(currentTime))) {
            currentTime += timeZone.getDSTSavings();
        }
        currentTime += timeZone.getRawOffset();

        // The result is the current epoch time moved into local wall-clock time, in seconds; at
        // UTC+2 with no daylight time it is now plus 7200 s.
        return (int) (currentTime/1000L);
    }


    /**
     * Starting the app and sending run in one task so the one-second pause never blocks the
     * caller's thread.
     */
    public void startAppAndSendUpdate(final int key)
    {
        if (executor == null ||
                executor.isShutdown() ||
                executor.isTerminated())
        {
            // Lazy re-creation after shutdown; every sending method repeats this check before
            // submitting.
            executor = Executors.newSingleThreadExecutor();
        }

        executor.submit(new Runnable()
        {
            @Override
            public void run()
            {
                PebbleKit.startAppOnPebble(context, AppConstants.appUuid);

                try
                {
                    // Gives the watchapp time to launch before the message arrives; an interrupt
                    // only shortens the wait.
                    Thread.sleep(1000);
                }
                catch (Exception e)
                {
                }

                // Set up the KeyValuePairs to send to Pebble
                PebbleDictionary m = new PebbleDictionary();
                // The key alone signals the request; its value is always zero.
                m.addUint8(key, (byte) 0);
                PebbleKit.sendDataToPebble(context, AppConstants.appUuid, m);
            }
        });
    }

    public void installWatchApp(final Context context, final String appPackageName)
    {
        if (context != null)
        {
            if (executor == null ||
                    executor.isShutdown() ||
                    executor.isTerminated())
            {
                executor = Executors.newSingleThreadExecutor();
            }

            executor.submit(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // The bundled watchapp is copied to external storage so the target package
                        // can read it through a file Uri.
                        File outputDir = new File(Environment.getExternalStorageDirectory(), "PlexFit/Updates/");
                        if (!outputDir.exists())
                        {
                            outputDir.mkdirs();
                        }

                        InputStream in = context.getResources().openRawResource(R.raw.plexfit);
                        File outFile = new File(outputDir, "plexfit.pbw");
                        FileUtils.copyInputStreamToFile(in, outFile);

                        // Reuses the target package's launch intent so the view request goes to
                        // that package; any failure, including a package with no launch intent,
                        // silently ends the task.
                        Intent intent = context.getPackageManager().getLaunchIntentForPackage(appPackageName);
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(outFile), "pbw");
                        context.startActivity(intent);
                    }
                    catch (Exception ex)
                    {
                    }
                }
            });
        }
    }

    public void openInApp(final Context context, final String data, final String appPackageName)
    {
        // Blank or null data is dropped without submitting any work.
        if (context != null && data != null && !data.trim().isEmpty())
        {
            if (executor == null ||
                    executor.isShutdown() ||
                    executor.isTerminated())
            {
                executor = Executors.newSingleThreadExecutor();
            }

            executor.submit(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        Intent intent = context.getPackageManager().getLaunchIntentForPackage(appPackageName);
                        intent.setAction(Intent.ACTION_VIEW);
                        // data must be a parseable Uri string that the target package's activity
                        // accepts for viewing.
                        intent.setData(Uri.parse(data));
                        context.startActivity(intent);
                    }
                    catch (Exception ex)
                    {
                    }
                }
            });
        }
    }


    /**
     * Sends a message to the watch
     * @param data The message
     */
    public void sendMessage(final PebbleDictionary data)
    {
        if (executor == null ||
                executor.isShutdown() ||
                executor.isTerminated())
        {
            executor = Executors.newSingleThreadExecutor();
        }

        executor.submit(new Runnable()
        {
            @Override
            public void run()
            {
                // Every dictionary sent here is preceded by an app start, unlike sendUpdate.
                PebbleKit.startAppOnPebble(context, AppConstants.appUuid);

                try
                {
                    Thread.sleep(1000);
                }
                catch (Exception e)
                {
                }

                PebbleKit.sendDataToPebble(context, AppConstants.appUuid, data);
            }
        });
    }

    /**
     * Sends an update for all values
     */
    public void syncAll(boolean forceInstall)
    {
        // The pauses run on the calling thread, so syncAll blocks for about three seconds and
        // should not run on the UI thread.
        if (forceInstall)
        {
            PebbleKit.startAppOnPebble(context, AppConstants.appUuid);
        }
        try {Thread.sleep(500);} catch (Exception e) {}
        // Key order and spacing are fixed: 12, 11, 13, 17, 18, with a longer gap before 13.
        sendUpdate(12);
        try {Thread.sleep(500);} catch (Exception e) {}
        sendUpdate(11);
        try {Thread.sleep(1000);} catch (Exception e) {}
        sendUpdate(13);
        try {Thread.sleep(500);} catch (Exception e) {}
        sendUpdate(17);
        try {Thread.sleep(500);} catch (Exception e) {}
        sendUpdate(18);
    }


    /**
     * Sends refresh data to the watch
     */
    public void sendRefresh()
    {
        // Blocks the caller for one second between queuing key 11 and key 14.
        sendUpdate(11);
        try
        {
            Thread.sleep(1000);
        }
        catch (Exception e)
        {
        }
        sendUpdate(14);
    }

    /**
     * Sends an update to the watch
     */
    public void sendUpdate(final int key)
    {
        if (executor == null ||
                executor.isShutdown() ||
                executor.isTerminated())
        {
            executor = Executors.newSingleThreadExecutor();
        }

        executor.submit(new Runnable()
        {
            @Override
            public void run()
            {
                PebbleDictionary data = new PebbleDictionary();
                data.addUint8(key, (byte) 0);
                PebbleKit.sendDataToPebble(context, AppConstants.appUuid, data);
            }
        });

    }

    public void sendAppClosed()
    {
        // The watchapp is closed only when the background preference is set and neither the
        // location link nor the app-foreground flag is active.
        if (prefs.getBoolean("preferbg", false) &&
                !prefs.getBoolean("pref_location_link_active", false) &&
                !prefs.getBoolean("pref_app_foreground", false))
        {
            PebbleKit.closeAppOnPebble(context, AppConstants.appUuid);
        }
    }


}
