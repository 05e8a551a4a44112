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
 * Shows the trial state and offers the premium unlock. "isl" is the licensed flag and the trial
 * runs 15 days from "afst".
 */
public class LicenseCard {

    private static final String PRODUCT_ID = "com.normetia.plexfit.pebble.premiumunlock";
    private static final long TRIAL_MS = 1296000000L; // 15 days
    private static final long DAY_MS = 86400000L;

    private Activity activity;
    private SharedPreferences prefs;
    private BillingProcessor billingProcessor;
    private View licenseCard;

    public LicenseCard(Activity activity, BillingProcessor billingProcessor) {
        this.activity = activity;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        this.billingProcessor = billingProcessor;
        licenseCard = activity.findViewById(R.id.license_card);

        activity.findViewById(R.id.license_buy_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPurchase();
            }
        });
    }

    public void checkLicense() {
        updateTrialNotice();
    }

    /**
     * Licensed: card hidden. In the trial: days left. After it: the trial-expired notice.
     */
    public void updateTrialNotice() {
        if (prefs.getBoolean("isl", false)) {
            licenseCard.setVisibility(View.GONE);
            return;
        }

        long now = System.currentTimeMillis();
        // A missing "afst" counts from now, the same as BgTask's check.
        long elapsed = now - prefs.getLong("afst", now);
        if (elapsed < TRIAL_MS) {
            // Rounded up, so the first day shows 15 and the last one 1.
            long daysLeft = (TRIAL_MS - elapsed + DAY_MS - 1) / DAY_MS;
            showLicenseCard("Free trial",
                    String.format("%d %s left in your trial. Buy the full version to keep syncing after it ends.",
                            daysLeft, daysLeft == 1 ? "day" : "days"));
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
     * Result of a restore: only a found purchase sets the licensed flag.
     */
    public void onInventoryReceived(boolean success, boolean owned) {
        if (success && owned) {
            prefs.edit().putBoolean("isl", true).commit();
            updateTrialNotice();
            Toast.makeText(activity, "Purchase restored. Thank you for your support.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, "No purchase was found for this account.", Toast.LENGTH_SHORT).show();
        }
    }

    public void startPurchase() {
        billingProcessor.purchase(activity, PRODUCT_ID);
    }

}
