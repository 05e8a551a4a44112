/*
 * Walks a user through first-run setup with a chain of alert dialogs, saving the answers in the
 * default shared preferences and sending some of them to the watch through PebbleHelper as
 * one-entry PebbleDictionary messages. showFirstRunTutorial first asks whether the watch app is
 * installed. A yes runs showTutorials, and a no hands over to the VersionUpdateNotifier install
 * dialog. showTutorials writes the "sdf" flag, which keeps the first-run question from appearing
 * again. One Editor, taken in the constructor, serves every button handler.
 */
package com.normetia.plexfit.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.normetia.plexfit.PebbleHelper;
import com.normetia.plexfit.R;
import com.getpebble.android.kit.util.PebbleDictionary;

public class TutorialHelper {
    private Activity activity;
    private SharedPreferences prefs;
    /**
     * Taken once and reused by all click handlers. Each write calls commit(), so the value is
     * saved synchronously before the dialog closes.
     */
    private SharedPreferences.Editor editor;
    private PebbleHelper connection;

    public TutorialHelper(Activity activity, PebbleHelper connection) {
        this.activity = activity;
        this.prefs = PreferenceManager
                .getDefaultSharedPreferences(activity);
        this.editor = prefs.edit();
        this.connection = connection;
    }

    /**
     * Builds five dialogs and shows each at once. show() does not block, so the dialogs stack and
     * the last one shown sits on top. The user meets them in reverse order: welcome, sleep
     * tracking, background syncs, inactive alert, and then the drawer tutorial.
     */
    public void showTutorials(final DrawerLayout drawerLayout) {
        // Set before any dialog is answered, so leaving partway still counts the tutorial as seen,
        // and showFirstRunTutorial will not offer it again.
        editor.putBoolean("sdf", true).commit();

        // Drawer
        AlertDialog.Builder drawerDialogBuilder = new AlertDialog.Builder(activity);
        drawerDialogBuilder.setTitle(R.string.navigation_drawer_title).setMessage(R.string.navigation_drawer_body)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Created inside a click handler, which runs on the UI thread, so the
                        // delayed task also runs there and may touch views.
                        Handler mHandler = new Handler();
                        drawerLayout.openDrawer(Gravity.LEFT);
                        // After 2000 ms the drawer is closed if the user has not already closed
                        // it. The manual-sync toast and the overlay image are then shown.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (drawerLayout.isDrawerOpen(Gravity.LEFT))
                                    drawerLayout.closeDrawer(Gravity.LEFT);
                                Toast.makeText(activity, activity.getResources().getString(R.string.manual_sync_tutorial), Toast.LENGTH_LONG).show();
                                // Expects the activity's layout to contain overlay_tutorial. The
                                // view is made visible with the drag-to-refresh image as its
                                // background.
                                ImageView imageView = (ImageView)activity.findViewById(R.id.overlay_tutorial);
                                imageView.setVisibility(View.VISIBLE);
                                imageView.setBackgroundResource(R.drawable.drag_to_refresh_tutorial);
                            }
                        }, 2000);
                    }
                });
        Dialog drawerDialog = drawerDialogBuilder.create();
        drawerDialog.show();

        // Inactive Alert
        AlertDialog.Builder inactiveAlertDialogBuilder = new AlertDialog.Builder(activity);
        inactiveAlertDialogBuilder.setTitle(R.string.inactive_alert_tutorial_title).setMessage(R.string.inactive_alert_tutorial_content)
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // YES stores true under "prefia" and sends key 33 with value 1. NO below
                        // stores false and sends -1, so the watch gets 1 or -1 rather than 1 or 0.
                        editor.putBoolean("prefia", true).commit();
                        PebbleDictionary ia = new PebbleDictionary();
                        ia.addInt8(33, (byte)1);
                        connection.sendMessage(ia);
                        dialog.dismiss();
                    }
                });
        inactiveAlertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                editor.putBoolean("prefia", false).commit();
                PebbleDictionary ia = new PebbleDictionary();
                ia.addInt8(33, (byte)(-1));
                connection.sendMessage(ia);
                dialog.dismiss();
            }
        });
        Dialog inactiveAlertDialog = inactiveAlertDialogBuilder.create();
        inactiveAlertDialog.show();

        // Background syncs
        AlertDialog.Builder backgroundAlertDialogBuilder = new AlertDialog.Builder(activity);
        backgroundAlertDialogBuilder.setTitle(R.string.background_tutorial_title).setMessage(R.string.background_tutorial_body)
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Only YES writes "preferbg". NO just closes the dialog, so any earlier
                        // value stays in place.
                        editor.putBoolean("preferbg", true).commit();
                        dialog.dismiss();
                    }
                });
        backgroundAlertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog backgroundDialog = backgroundAlertDialogBuilder.create();
        backgroundDialog.show();

        // Sleep Tracking
        AlertDialog.Builder sleep_tracking_dialogBuilder = new AlertDialog.Builder(activity);
        sleep_tracking_dialogBuilder.setTitle(R.string.sleep_detection_tutorial_title).setMessage(R.string.sleep_detection_tutorial_content)
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The stored value is the reverse of the answer. YES stores false under
                        // "mst" and sends key 32 as -1, while NO stores true and sends 1.
                        editor.putBoolean("mst", false).commit();
                        PebbleDictionary ia = new PebbleDictionary();
                        ia.addInt8(32, (byte)(-1));
                        connection.sendMessage(ia);
                        dialog.dismiss();
                    }
                });
        sleep_tracking_dialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                editor.putBoolean("mst", true).commit();
                PebbleDictionary ia = new PebbleDictionary();
                ia.addInt8(32, (byte)(1));
                connection.sendMessage(ia);
                dialog.dismiss();
            }
        });
        Dialog sleep_tracking_dialog = sleep_tracking_dialogBuilder.create();
        sleep_tracking_dialog.show();

        // Welcome
        AlertDialog.Builder okDialogBuilder = new AlertDialog.Builder(activity);
        // Shown last, so it is the first dialog the user sees.
        okDialogBuilder.setTitle(R.string.welcome_tutorial_title).setMessage(R.string.welcome_tutorial_body)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        Dialog okDialog = okDialogBuilder.create();
        okDialog.show();
    }

    /**
     * Does nothing once "sdf" is true. Answering NO does not set "sdf", so the question comes back
     * on the next call.
     */
    public void showFirstRunTutorial(final DrawerLayout drawerLayout, final VersionUpdateNotifier notifier) {
        if (!prefs.getBoolean("sdf", false)) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setTitle(R.string.installed_yet_tutorial_title).setMessage(R.string.installed_yet_tutorial_content)
                    .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            showTutorials(drawerLayout);
                        }
                    });
            dialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    notifier.showInstallDialog(connection);
                }
            });
            Dialog dialog = dialogBuilder.create();
            dialog.show();
        }
    }
}
