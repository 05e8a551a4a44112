package com.normetia.plexfit.cards;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.normetia.plexfit.R;

/**
 * Shows the watch's connection state and firmware, and the watch app's version and battery level.
 */
public class PebbleCard {

    private Activity activity;
    private String version;

    public PebbleCard(Activity activity) {
        this.activity = activity;
    }

    /**
     * The firmware line is hidden when firmwareText is null.
     */
    public void setConnectionState(boolean connected, String firmwareText) {
        TextView statusText = (TextView) activity.findViewById(R.id.pebble_status_text);
        statusText.setText(connected ? "Connected" : "Disconnected");
        statusText.setTextColor(activity.getResources().getColor(connected ? R.color.green : R.color.pink));

        TextView firmwareView = (TextView) activity.findViewById(R.id.pebble_firmware_text);
        if (firmwareText != null) {
            firmwareView.setText(firmwareText);
            firmwareView.setVisibility(View.VISIBLE);
        } else {
            firmwareView.setVisibility(View.GONE);
        }
    }

    /**
     * Takes the version and battery extras of "plexfit_version_info_received" and uncovers the
     * battery figures.
     */
    public void updateBattery(Intent intent) {
        version = intent.getStringExtra("p_plexfit_version");
        String batteryLevel = intent.getStringExtra("p_battery_level");

        ((TextView) activity.findViewById(R.id.pebble_app_version_text)).setText(String.format("Watch app %s", version));
        ((TextView) activity.findViewById(R.id.pebble_battery_text)).setText(String.format("%s%%", batteryLevel));
        activity.findViewById(R.id.overlay_battery_view).setVisibility(View.GONE);

        // The level is digits only, e.g. "87"; an empty one leaves the notice alone.
        try {
            boolean low = Integer.parseInt(batteryLevel) <= 20;
            activity.findViewById(R.id.battnotice_card).setVisibility(low ? View.VISIBLE : View.GONE);
        } catch (NumberFormatException e) {
            // no usable level
        }
    }

    /**
     * The watch app's version, or null until one has arrived.
     */
    public String getVersion() {
        return version;
    }

}
