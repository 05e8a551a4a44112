/*
 * Parses comma-separated key=value pairs into an insertion-ordered map, so "hr=72,steps=100"
 * becomes {hr=72, steps=100}.
 */
package com.normetia.plexfit.protocol;

import java.util.LinkedHashMap;
import java.util.StringTokenizer;

public class KeyValueMap {
    /**
     * ProtocolUtils.encode uses this same separator, so building and parsing a body agree.
     */
    public static String separator = "=";
    public static String val_default = "Unknown";

    public LinkedHashMap<String, String> map;

    public KeyValueMap(String body) {
        try {
            // Created first, so the map is empty rather than null when body is null and the
            // tokenizer throws.
            this.map = new LinkedHashMap<>();
            StringTokenizer tokenizer = new StringTokenizer(body, ",");
            String token = "";
            while (tokenizer.hasMoreTokens()) {
                token = tokenizer.nextToken();
                if (token.contains(separator)) {
                    String key = null;
                    // "a=" splits into one part, so the tokens[1] lookup throws, value stays null
                    // and the pair is dropped. In "a=b=c" only "b" is kept.
                    String value = null;
                    try {
                        String[] tokens = token.split(separator);
                        key = tokens[0];
                        value = tokens[1];
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A repeated key keeps its first position but takes the later value.
                    if (key != null && value != null)
                        this.map.put(key, value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
