/*
 * A String-to-String map that also accepts any object and turns it into text before storing it.
 * Every put goes through MapEntryValidator.isValid, and an entry it rejects is dropped without
 * changing the map.
 */
package com.drabedex.android.songsfifty.internal.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class ObjectHashMap extends HashMap<String, String> {
    private static final long serialVersionUID = -1277791390393392630L;

    public ObjectHashMap() {
        super();
    }

    public ObjectHashMap(Map<? extends String, ? extends String> map) {
        super(map);
    }

    /**
     * Numbers and booleans become their toString text, a Date becomes "yyyy-MM-dd HH:mm:ss" in
     * GMT+8, other objects use toString, and null stays null. The resulting text then goes through
     * the validating put below.
     */
    public String put(String key, Object value) {
        String v = null;
        if (value == null) {
            v = null;
        } else if (value instanceof String) {
            v = (String) value;
        } else if (value instanceof Integer) {
            v = ((Integer) value).toString();
        } else if (value instanceof Long) {
            v = ((Long) value).toString();
        } else if (value instanceof Float) {
            v = ((Float) value).toString();
        } else if (value instanceof Double) {
            v = ((Double) value).toString();
        } else if (value instanceof Boolean) {
            v = ((Boolean) value).toString();
        } else if (value instanceof java.util.Date) {
            // A new formatter is built on each call because SimpleDateFormat holds mutable state
            // and cannot be shared safely across threads.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            v = format.format((java.util.Date) value);
        } else {
            v = value.toString();
        }
        return put(key, v);
    }

    @Override
    public String put(String key, String value) {
        // A rejected entry returns null, the same result as a new key, so callers cannot tell a
        // rejection from a first insert.
        if (MapEntryValidator.isValid(key, value)) {
            return super.put(key, value);
        }
        return null;
    }

}
