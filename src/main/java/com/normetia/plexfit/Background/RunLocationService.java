package com.normetia.plexfit.Background;

/**
 * GPS distance and speed for a run, read by BgTask's runLocationReceiver.
 */
public class RunLocationService extends LocationTrackingService {

    public RunLocationService() {
        super("run_gps_locking", "", false);
    }
}
