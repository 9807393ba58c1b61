/*
 * Holds key/value pairs loaded from a flat JSON object and answers presence and value queries.
 * load swaps in the parsed map; when parsing throws, the old map stays, and while the map is null
 * every key reads as absent.
 */
package com.bramedor.tvwrapper.iap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class CustomerData {
    private Map<String, String> _values;

    void load(String json) {
        try {
            Gson gson = new GsonBuilder().create();
            Type listType = new TypeToken<HashMap<String, String>>(){}.getType();
            _values = gson.fromJson(json, listType);
        } catch (Exception e) { }
    }

    private void clear() {
        _values = null;
    }

    public Boolean doesPropertyExist(String key) {
        if (_values == null) {
            return false;
        }
        return _values.containsKey(key);
    }

    /**
     * Absent keys give an empty string, but a key present with JSON null gives null.
     */
    public String getPropertyValue(String key) {
        if(doesPropertyExist(key)) {
            String value = _values.get(key);
            return value;
        }
        return "";
    }

}
