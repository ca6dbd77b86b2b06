// Stand-in for the platform's configuration, read from system properties.
package kd.bos.util;

public class ConfigurationUtil {

    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = System.getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public static int getInteger(String key, int defaultValue) {
        return Integer.getInteger(key, defaultValue);
    }
}
