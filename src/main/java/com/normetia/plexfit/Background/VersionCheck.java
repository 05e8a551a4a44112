/*
 * Sends a "req:" version request carrying the watch's version, reads the version and path from an
 * INFO reply, and broadcasts them locally only when the watch version is older. Any other reply, a
 * missing version or a failure ends the check with only a log line.
 */
package com.normetia.plexfit.Background;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.normetia.plexfit.PebbleHelper;
import com.normetia.plexfit.R;
import com.normetia.plexfit.protocol.KeyValueMap;
import com.normetia.plexfit.protocol.Message;
import com.normetia.plexfit.protocol.ProtocolUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Asks the web service for the newest watch app version and its download path, and tells the
 * main screen when the watch ("p_plexfit_version") runs an older one.
 */
public class VersionCheck extends IntentService {

    private String logTag = "versioncheck";

    public VersionCheck() {
        super("VersionCheck");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null when the extra is missing, and passed as it is to both the request and the
        // comparison.
        String watchVersion = intent.getStringExtra("p_plexfit_version");

        Map<String, String> request = new LinkedHashMap<>();
        request.put("type", "version");
        request.put("current", watchVersion);

        try {
            Message reply = WebServiceClient.exchange(getString(R.string.service_base_url),
                    "req:" + ProtocolUtils.encode(request));
            // A null reply means the frame was invalid; it and non-INFO replies both end the
            // check.
            if (reply == null || reply.getType() != Message.MessageType.INFO) {
                Log.e(logTag, "No version info in reply");
                return;
            }

            Map<String, String> info = new KeyValueMap(reply.getBody()).map;
            String newestVersion = info.get("version");
            // The path may be null, and it is forwarded as it is.
            String path = info.get("path");
            Log.i(logTag, String.format("Watch version %s, newest %s", watchVersion, newestVersion));

            // No broadcast is sent when the reply has no version or the watch is not older.
            if (newestVersion != null && PebbleHelper.isOlderVersion(watchVersion, newestVersion)) {
                // The action is spelled "plextfit" to match PlexFitMain's filter
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("plextfit_new_version_available")
                        .putExtra("p_plexfit_version", newestVersion)
                        .putExtra("p_fwdl_path", path));
            }
        } catch (Exception ex) {
            Log.e(logTag, "Version check failed", ex);
        }
    }
}
