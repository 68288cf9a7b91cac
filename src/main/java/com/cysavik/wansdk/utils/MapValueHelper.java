package com.cysavik.wansdk.utils;

import java.util.Map;

/**
 * Typed reads over one map from a server response, with the same rules as NetData's getters: a
 * missing map, missing key, wrong type or unparsable string gives null or 0.
 */
public class MapValueHelper {

    private Map<String, Object> map;

    public MapValueHelper(Map<String, Object> map) {
        this.map = map;
    }

    public String getString(String key) {
        Object value = map == null ? null : map.get(key);
        if (value instanceof String) {
            return (String) value;
        } else if (value instanceof Number) {
            return value.toString();
        }

        return null;
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public long getLong(String key) {
        Object value = map == null ? null : map.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        } else if (value instanceof String) {
            try {
                return Long.valueOf((String) value);
            } catch (Exception ignored) {
            }
        }

        return 0L;
    }
}
