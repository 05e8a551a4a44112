package com.normetia.plexfit.Background;

/**
 * GPS distance, speed and ride time for a ride, read by BgTask's bikeLocationReceiver.
 */
public class BikeLocationService extends LocationTrackingService {

    public BikeLocationService() {
        super("bike_gps_locking", "bike_", true);
    }
}
