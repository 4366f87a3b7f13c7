// Replacement for the longevitysoft plist parser (not that library): a plist dict whose values the
// callers read as strings.
package com.longevitysoft.android.xml.plist.domain;

import java.util.HashMap;
import java.util.Map;

public class Dict extends PListObject {
    private final Map<java.lang.String, PListObject> entries = new HashMap<>();

    public void put(java.lang.String key, PListObject value) {
        entries.put(key, value);
    }

    /** The string under key; a missing key or a value that is no string throws IllegalStateException. */
    public String getConfiguration(java.lang.String key) {
        PListObject value = entries.get(key);
        if (!(value instanceof String)) throw new IllegalStateException("No string for key " + key);
        return (String) value;
    }

    /** The string under key, or defaultValue when the key is missing. */
    public String getConfigurationWithDefault(java.lang.String key, String defaultValue) {
        return entries.containsKey(key) ? getConfiguration(key) : defaultValue;
    }
}
