// Stand-in for the Pebble phone app's state provider (content://com.getpebble.android.provider/state),
// which PebbleKit queries for the watch's connection and firmware. The watch is a device and can't be
// had here; tests and the start example register this provider and set the watch they want.
package com.normetia.plexfit.standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class PebbleAppStandIn extends ContentProvider {
    public static final String AUTHORITY = "com.getpebble.android.provider";

    private static boolean connected;
    private static int major, minor, point;
    private static String tag = "";

    /**
     * Sets the watch that the next queries report.
     */
    public static synchronized void setWatch(boolean isConnected, int fwMajor, int fwMinor, int fwPoint, String fwTag) {
        connected = isConnected;
        major = fwMajor;
        minor = fwMinor;
        point = fwPoint;
        tag = fwTag;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * One row in the column order PebbleKit reads: connected, app messages supported, data logging
     * supported, firmware major, minor, point and tag.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"connected", "supports_app_messages",
                "supports_data_logging", "fw_major", "fw_minor", "fw_point", "fw_tag"});
        synchronized (PebbleAppStandIn.class) {
            cursor.addRow(new Object[]{connected ? 1 : 0, 1, 1, major, minor, point, tag});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
