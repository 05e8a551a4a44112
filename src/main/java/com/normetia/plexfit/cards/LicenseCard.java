package com.normetia.plexfit.cards;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.normetia.plexfit.R;

/**
 * Shows the trial-expired notice and starts the premium unlock. "isl" is the licensed flag and the
 * trial runs 15 days from "afst".
 */
public class LicenseCard {

    private Activity activity;
    private SharedPreferences prefs;
    private BillingProcessor billingProcessor;
    private View licenseCard;

    public LicenseCard(Activity activity, BillingProcessor billingProcessor) {
        this.activity = activity;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        this.billingProcessor = billingProcessor;
        licenseCard = activity.findViewById(R.id.license_card);
    }

    public void checkLicense() {
        updateTrialNotice();
    }

    /**
     * Licensed or in the trial: card hidden. After the trial: the trial-expired notice.
     */
    public void updateTrialNotice() {
        // A missing "afst" counts from now, the same as BgTask's check.
        if (prefs.getBoolean("isl", false)
                || System.currentTimeMillis() - prefs.getLong("afst", System.currentTimeMillis()) < 1296000000L) {
            licenseCard.setVisibility(View.GONE);
        } else {
            showLicenseCard(activity.getResources().getString(R.string.trial_expired_title),
                    activity.getResources().getString(R.string.trial_expired_content));
        }
    }

    public void showLicenseCard(String title, String content) {
        ((TextView) activity.findViewById(R.id.license_title)).setText(title);
        ((TextView) activity.findViewById(R.id.license_content)).setText(content);
        licenseCard.setVisibility(View.VISIBLE);
    }

    /**
     * Result of a restore: a found purchase sets the licensed flag.
     */
    public void onInventoryReceived(boolean success, boolean owned) {
        if (success && owned) {
            prefs.edit().putBoolean("isl", true).commit();
            updateTrialNotice();
            Toast.makeText(activity, "Purchase restored. Thank you for your support.", Toast.LENGTH_SHORT).show();
        }
    }

    public void startPurchase() {
        billingProcessor.purchase(activity, "com.normetia.plexfit.pebble.premiumunlock");
    }

}
