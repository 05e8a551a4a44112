/*
 * Runs the watch-app version check for an activity, reacting in handleVersionIntent to two intent
 * actions. A reported watch version is saved under "cpv". If it is older than 3.1.5, the user is
 * offered a local install; otherwise the VersionCheck service is started at most once an hour.
 * When that check reports a newer version, the user is offered a network install. Accepting either
 * offer opens PebbleInstallDialog through showPebbleSelectionDialog. Declining shows an update
 * card in the activity's layout, and its button offers the same choice again.
 */
package com.normetia.plexfit.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.normetia.plexfit.Background.VersionCheck;
import com.normetia.plexfit.PebbleHelper;
import com.normetia.plexfit.R;

public class VersionUpdateNotifier {
    private Activity activity;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Filled from received intents; the OK listener for a network install reads newVersionPath
     * from this field when it is clicked, so a later intent changes the path that click uses.
     */
    private String pebbleVersion = null, newVersion = null, newVersionPath = null;

    /**
     * Keeps the activity for dialogs, fragments and views, and takes the preferences from its
     * default store.
     */
    public VersionUpdateNotifier(Activity activity) {
        this.activity = activity;
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefsEditor = prefs.edit();
    }

    /**
     * Its single OK button only closes the dialog.
     */
    public void showNoCalibrationDialog() {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.no_cal_title)
                .setMessage(R.string.no_cal_body)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.show();
    }

    public void handleVersionIntent(Intent intent) {
        // The action must not be null, because a switch on a null String throws
        // NullPointerException; any other action is ignored.
        switch (intent.getAction()) {
            case "plexfit_version_info_received":
                pebbleVersion = intent.getStringExtra("p_plexfit_version");
                // Saving the version lets the newer-version case compare against it later, even
                // from another instance.
                prefsEditor.putString("cpv", pebbleVersion).commit();

                // Watch apps older than the bundled version are updated from the local copy
                if (PebbleHelper.isOlderVersion(pebbleVersion, "3.1.5")) {
                    AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setTitle(R.string.new_version_title)
                            .setMessage(R.string.new_version_message)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    showPebbleSelectionDialog("LOCAL", null);
                                }
                            })
                            .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    // The card names 3.1.5 as the needed version; with no download
                                    // path, its button can only lead to the local install.
                                    showUpdateCard(pebbleVersion, "3.1.5", null);
                                }
                            })
                            .create();
                    dialog.show();
                } else {
                    // Check for a newer version online at most once an hour
                    if ((System.currentTimeMillis() - prefs.getLong("lvct", 0)) >=
                            3600000L) {
                        // The time is stamped before the service starts, so the next check waits
                        // an hour whatever this one finds; with no stamp stored, the default of 0
                        // lets the first check run at once.
                        prefsEditor.putLong("lvct",
                                System.currentTimeMillis()).commit();

                        // The reported watch version is passed to the service as an extra.
                        activity.startService(new Intent(activity.getApplicationContext(), VersionCheck.class)
                                .putExtra("p_plexfit_version", pebbleVersion));
                    }
                }
                break;
            case "plextfit_new_version_available":
                newVersion = intent.getStringExtra("p_plexfit_version");
                newVersionPath = intent.getStringExtra("p_fwdl_path");

                // The field is used only when no version was ever saved; otherwise the saved "cpv"
                // value is used.
                final String currentVersion = prefs.getString("cpv", pebbleVersion);

                // Nothing is shown when isOlderVersion does not rank the current version below
                // newVersion.
                if (PebbleHelper.isOlderVersion(currentVersion, newVersion)) {
                    AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setTitle(R.string.new_version_title)
                            .setMessage(R.string.new_version_message)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // This reads the field, not a copy, so the click uses the
                                    // latest received path.
                                    showPebbleSelectionDialog("NETWORK", newVersionPath);
                                }
                            })
                            .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    showUpdateCard(currentVersion, newVersion, newVersionPath);
                                }
                            })
                            .create();
                    dialog.show();
                }
                break;
        }
    }

    /**
     * OK sends the user to the app store through PebbleHelper.openAppStore; Cancel only closes the
     * dialog.
     */
    public void showInstallDialog(final PebbleHelper pebbleHelper) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.install_title)
                .setMessage(R.string.install_body)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        PebbleHelper.openAppStore(activity);
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .create();
        dialog.show();
    }

    public void showPebbleSelectionDialog(String requestMode, String downloadPath) {
        // Any dialog already shown under the tag is removed in the same transaction, so only one
        // selection dialog is on screen, and the back stack entry lets Back reverse the
        // transaction.
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        Fragment prev = activity.getFragmentManager().findFragmentByTag("pebbleSelectionDialogTag");

        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        Bundle args = new Bundle();

        // Only the two known modes fill the bundle; "NETWORK" also puts the download path under
        // "url", which PebbleInstallDialog reads back.
        switch (requestMode) {
            case "NETWORK":
                args.putString("updateTypeKey", "NETWORK");
                args.putString("url", downloadPath);
                break;
            case "LOCAL":
                args.putString("updateTypeKey", "LOCAL");
                break;
        }

        PebbleInstallDialog df = new PebbleInstallDialog();
        df.setArguments(args);
        df.show(ft, "pebbleSelectionDialogTag");
    }

    public void showUpdateCard(final String currentVersion, final String newVersion, final String downloadPath) {
        // The activity's layout must contain version_cardview, version_reminder and update_button,
        // or findViewById returns null here.
        activity.findViewById(R.id.version_cardview).setVisibility(View.VISIBLE);
        ((TextView) activity.findViewById(R.id.version_reminder)).setText(String.format(
                "Current PlexFit version for your Pebble is %s but version %s or higher is needed for optimal performance",
                currentVersion, newVersion));

        // Each call replaces the button's previous listener with one that uses these arguments.
        activity.findViewById(R.id.update_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A current version that isOlderVersion ranks below 3.1.5 leads to the local
                // install; a newer current version with a null path makes the click do nothing.
                if (PebbleHelper.isOlderVersion(currentVersion, "3.1.5")) {
                    showPebbleSelectionDialog("LOCAL", null);
                } else {
                    if (downloadPath != null) {
                        showPebbleSelectionDialog("NETWORK", downloadPath);
                    }
                }
            }
        });
    }
}
