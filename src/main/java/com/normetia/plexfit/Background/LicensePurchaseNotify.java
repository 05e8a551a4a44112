/*
 * Sends one purchase id from the intent to the web service as a "set:" message and checks that the
 * reply confirms that same id. The outcome is only logged; nothing is broadcast or stored.
 */
package com.normetia.plexfit.Background;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.normetia.plexfit.R;
import com.normetia.plexfit.protocol.KeyValueMap;
import com.normetia.plexfit.protocol.Message;
import com.normetia.plexfit.protocol.ProtocolUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tells the web service about a premium purchase ("purchase_confirmation_id").
 */
public class LicensePurchaseNotify extends IntentService {

    private String logTag = "licensenotify";

    public LicensePurchaseNotify() {
        super("LicensePurchaseNotify");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // When the extra is missing this is null, and the check below then always logs the
        // purchase as not confirmed.
        String purchaseId = intent.getStringExtra("purchase_confirmation_id");

        Map<String, String> purchase = new LinkedHashMap<>();
        purchase.put("purchase_id", purchaseId);

        try {
            // Blocking network call, which is fine here because onHandleIntent runs on the
            // IntentService worker thread.
            Message reply = WebServiceClient.exchange(getString(R.string.service_base_url),
                    "set:" + ProtocolUtils.encode(purchase));

            // Confirmation needs a CONFIRM reply whose body echoes the same purchase_id.
            if (reply != null && reply.getType() == Message.MessageType.CONFIRM
                    && purchaseId != null && purchaseId.equals(new KeyValueMap(reply.getBody()).map.get("purchase_id"))) {
                Log.i(logTag, "Purchase confirmed by web service");
            } else {
                Log.e(logTag, "Purchase not confirmed by web service");
            }
        } catch (Exception ex) {
            // No retry follows a failure.
            Log.e(logTag, "Purchase notification failed", ex);
        }
    }
}
