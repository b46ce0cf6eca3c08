// Stand-in for the SDN controller's ConfigUtils (the controller cannot be had here).
package com.hp.sdn.misc;

import java.util.Map;

/**
 * Reads typed values from component configuration properties.
 */
public final class ConfigUtils {

    private ConfigUtils() {
    }

    /**
     * Returns the boolean under the key, given as a Boolean or as text, or the default when absent.
     */
    public static boolean readBoolean(Map<String, Object> properties, String key, boolean dflt) {
        Object value = properties == null ? null : properties.get(key);
        if (value == null) {
            return dflt;
        }
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(value.toString().trim());
    }
}
