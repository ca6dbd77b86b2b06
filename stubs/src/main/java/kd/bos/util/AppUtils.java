// Stand-in for the platform's app helpers: the apps deployed alone come from system property
// deploy.alone.apps (comma separated).
package kd.bos.util;

import java.util.Arrays;

public class AppUtils {

    public static boolean isDeployAloneApp(String appId) {
        return Arrays.asList(System.getProperty("deploy.alone.apps", "").split(",")).contains(appId);
    }
}
