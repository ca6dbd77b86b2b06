// Stand-in for the platform's gray release groups: an app's group comes from system property
// appgroup.<appId>, else the default group.
package kd.bos.framework.gray;

public class GrayStrategy {

    public static String getAppGroup(String appId) {
        return System.getProperty("appgroup." + appId, "defaultGroup");
    }
}
