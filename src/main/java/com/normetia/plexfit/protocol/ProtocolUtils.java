/*
 * Helpers for message bodies and frames: key/value encoding, blank and byte comparisons, loose
 * boolean parsing and array concatenation.
 */
package com.normetia.plexfit.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

public class ProtocolUtils {
    /**
     * Joins entries as key=value separated by commas, skipping any with a null or blank key or
     * value. {hr=72, note=" "} gives "hr=72", and a map with nothing left gives an empty string.
     */
    public static String encode(Map<String, String> map) {
        String msg;
        StringBuilder message = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getKey() != null && !entry.getKey().trim().isEmpty() &&
                    entry.getValue() != null && !entry.getValue().trim().isEmpty())
                message.append(String.format("%s%s%s,", entry.getKey(), KeyValueMap.separator, entry.getValue()));
        }
        msg = message.toString();
        if (msg == null || msg.trim().isEmpty()) msg = "";
        else msg = msg.substring(0, msg.lastIndexOf(","));
        return msg;
    }

    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    /**
     * Arrays of different lengths are unequal. Otherwise every position must match.
     */
    public static boolean bytesEqual(byte[] a, byte[] b) {
        boolean equal = false;
        if (a.length == b.length) {
            int matches = 0;
            for (int i = 0; i < a.length; i++)
                if (a[i] == b[i]) matches++;
            if (matches == a.length) equal = true;
        }
        return equal;
    }

    /**
     * True when the lowercased text contains "true", "yes" or "y", or parses as the integer 1.
     * Null and other text end in the catch and give false, so "1" gives true and "no" gives false.
     */
    public static boolean parseBoolean(String val) {
        boolean bool = false;
        try {
            if (val.toLowerCase().contains("true") || val.toLowerCase().contains("yes") ||
                    val.toLowerCase().contains("y") || Integer.parseInt(val) == 1)
                bool = true;
        } catch (Exception e) {}
        return bool;
    }

    /**
     * Returns a followed by b, or an empty array if writing fails.
     */
    public static byte[] concat(byte[] a, byte[] b) {
        byte[] array = new byte[0];
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write(a);
            outputStream.write(b);
            array = outputStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return array;
    }
}
