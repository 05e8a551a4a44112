package com.normetia.plexfit.constants;

import java.util.UUID;

/**
 * Values shared by the phone app and the watch app.
 */
public class AppConstants {
    /**
     * The watch app's UUID; PebbleKit addresses every message, start and stop with it.
     */
    public static final UUID appUuid = UUID.fromString("6d9efa6a-d0bf-4258-88e5-9577d2e947a6");
}
