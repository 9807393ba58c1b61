/*
 * Parses a flat JSON object into a string-to-string map with Gson and answers key lookups from it.
 * parse or clear must run before either getValue, since the map field starts null. Every parse
 * replaces the whole map, and any parse failure leaves an empty map rather than the earlier
 * contents.
 */
package com.bramedor.tvwrapper.helpers;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class JsonStringMap {
    private static final String TAG = JsonStringMap.class.getSimpleName();
    /**
     * Built once from an anonymous TypeToken so Gson keeps the generic HashMap<String, String>
     * type at runtime.
     */
    private static final Type MAP_TYPE = new TypeToken<HashMap<String, String>>(){}.getType();

    private Map<String, String> map;

    public void parse(String json) {
        try {
            Gson gson = new GsonBuilder().create();
            this.map = gson.fromJson(json, MAP_TYPE);
            if (this.map == null) {
                // Empty or blank input parses to null without throwing.
                this.map = new HashMap<>();
            }
            Log.i(TAG, "Parsed JSON OK");
        } catch (Exception e) {
            Log.e(TAG, "Couldn't parse JSON: " + json);
            // Drops the previous map too, so a bad parse never leaves stale keys behind.
            this.map = new HashMap<>();
        }
    }

    public void clear() {
        map = new HashMap<>();
    }

    /**
     * Returns defaultValue when the key is absent and when its value is null or an empty string.
     */
    public String getValue(String key, String defaultValue) {
        if (map.containsKey(key)) {
            String value = map.get(key);
            if (value != null && value.length() > 0) {
                return value;
            }
        }

        return defaultValue;
    }

    /**
     * Unlike the two-argument form, this returns null for a missing key and passes empty strings
     * through.
     */
    public String getValue(String key) {
        return map.get(key);
    }
}
