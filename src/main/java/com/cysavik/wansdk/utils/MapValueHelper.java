package com.cysavik.wansdk.utils;

import com.cysavik.wansdk.network.NetData;

import java.util.Collections;
import java.util.Map;

/**
 * Typed reads over one map from a server response, by NetData's own getters: a missing map,
 * missing key, wrong type or unparsable string gives null or 0.
 */
public class MapValueHelper {

    private NetData values;

    public MapValueHelper(Map<String, Object> map) {
        // NetData reads its typed values from the map held under "data".
        values = new NetData(Collections.<String, Object>singletonMap("data", map));
    }

    public String getString(String key) {
        return values.getString(key);
    }

    public int getInt(String key) {
        return values.getInt(key);
    }

    public long getLong(String key) {
        return values.getLong(key);
    }
}
