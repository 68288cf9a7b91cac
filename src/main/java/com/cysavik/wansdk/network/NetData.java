/*
 * Wraps one decoded server response map. The constructor pulls out the ret code, the msg and the
 * data payload, and sorts the payload into a map, a list or a plain value. Typed getters then read
 * keys from the map payload. They fall back to 0, null, a default or an empty collection when the
 * payload is not a map, the key is missing or the value cannot be converted.
 */
package com.cysavik.wansdk.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetData {

    /**
     * Stays 0 when the response has no ret key, and isSuccess treats 0 as success.
     */
    private int ret;
    private String msg;
    private Map<String, Object> mapData;
    private List<Object> arrayData;
    private Object object;

    /**
     * When present, ret must be a Number and msg a String, or the casts throw ClassCastException.
     * For example, {"ret":0,"data":[1,2]} fills arrayData, while {"data":"x"} fills object.
     */
    public NetData(Map<String, Object> map) {
        Object ret = map.get("ret");
        if (ret != null) {
            this.ret = ((Number) ret).intValue();
        }

        Object msg = map.get("msg");
        if (msg != null) {
            this.msg = (String) msg;
        }

        Object data = map.get("data");
        if (data instanceof Map) {
            mapData = (Map<String, Object>) data;
        } else if (data instanceof List) {
            arrayData = (List<Object>) data;
        } else {
            object = data;
        }

        // A list under the list key replaces any array taken from data, even when data was also a
        // list.
        Object list = map.get("list");
        if (list instanceof List) {
            arrayData = (List<Object>) list;
        }
    }

    public boolean isSuccess() {
        return ret == 0;
    }

    public int getRet() {
        return ret;
    }

    public String getMsg() {
        return msg;
    }

    public Map<String, Object> getMapData() {
        return mapData;
    }

    public List<Object> getArrayData() {
        return arrayData;
    }

    public String getString(String key) {
        if (mapData == null) {
            return null;
        }

        Object value = mapData.get(key);
        if (value instanceof String) {
            return (String) value;
        } else if (value instanceof Number) {
            // Numbers are rendered with toString, so a Double 5.0 comes back as "5.0", not "5".
            return value.toString();
        }

        return null;
    }

    public float getFloat(String key) {
        if (mapData == null) {
            return 0f;
        }

        Object value = mapData.get(key);
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        } else if (value instanceof String) {
            try {
                return Float.valueOf((String) value);
            } catch (Exception ignored) {
            }
        }

        return 0f;
    }

    public int getInt(String key) {
        if (mapData == null) {
            return 0;
        }

        Object value = mapData.get(key);
        if (value instanceof Number) {
            // Fractions are truncated, so 3.9 gives 3. A string such as "1.5" fails to parse and
            // gives 0.
            return ((Number) value).intValue();
        } else if (value instanceof String) {
            try {
                return Integer.valueOf((String) value);
            } catch (Exception ignored) {
            }
        }

        return 0;
    }

    /**
     * Same conversion as getInt(String), except that the caller's default replaces 0 for a missing
     * payload, a missing key or an unparsable value.
     */
    public int getInt(String key, int defaultValue) {
        if (mapData == null) {
            return defaultValue;
        }

        Object value = mapData.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        } else if (value instanceof String) {
            try {
                return Integer.valueOf((String) value);
            } catch (Exception ignored) {
            }
        }

        return defaultValue;
    }

    public long getLong(String key) {
        if (mapData == null) {
            return 0L;
        }

        Object value = mapData.get(key);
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

    /**
     * Never returns null. A missing map yields a new empty map, so writing to it does not touch
     * the response.
     */
    public Map<String, Object> getMap(String key) {
        if (mapData == null) {
            return new HashMap<>(1);
        }

        Object value = mapData.get(key);
        if (value instanceof Map) {
            return (Map<String, Object>) value;
        }

        return new HashMap<>();
    }

    public List<Map<String, Object>> getArray(String key) {
        if (mapData == null) {
            return new ArrayList<>();
        }

        Object value = mapData.get(key);
        if (value instanceof List) {
            // The cast is unchecked, so an element that is not a map surfaces only when it is
            // read.
            return (List<Map<String, Object>>) value;
        }

        return new ArrayList<>();
    }

    public Object getObject() {
        return object;
    }

    /**
     * Reads the plain-value payload, for responses whose data is a number or numeric string rather
     * than an object.
     */
    public int getIntFromObject() {
        if (object == null) {
            return 0;
        }

        if (object instanceof Number) {
            return ((Number) object).intValue();
        } else if (object instanceof String) {
            try {
                return Integer.valueOf((String) object);
            } catch (Exception ignored) {
            }
        }

        return 0;
    }

}
