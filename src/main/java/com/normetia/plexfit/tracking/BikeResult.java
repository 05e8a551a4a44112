package com.normetia.plexfit.tracking;

/**
 * A ride: only the shared tracking values.
 */
public class BikeResult extends TrackingResult {

}
