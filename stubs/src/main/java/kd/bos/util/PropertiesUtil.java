// Stand-in for the platform's app properties: an app's display name comes from system property
// appname.<appId>.
package kd.bos.util;

public class PropertiesUtil {

    public static String getAppIdName(String appId) {
        return appId == null ? null : System.getProperty("appname." + appId);
    }
}
