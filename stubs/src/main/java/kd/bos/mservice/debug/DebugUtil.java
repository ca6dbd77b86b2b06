// Stand-in for the platform's debug helpers: debug mode comes from system property debug.mode.
package kd.bos.mservice.debug;

import java.util.Arrays;

public class DebugUtil {

    public static boolean isDebugMode() {
        return Boolean.getBoolean("debug.mode");
    }

    public static String argumentsInfo(Object[] args) {
        return Arrays.deepToString(args);
    }
}
