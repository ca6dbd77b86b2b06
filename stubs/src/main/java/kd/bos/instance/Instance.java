// Stand-in for the platform's instance info: reads what the platform would be told from system properties.
package kd.bos.instance;

public class Instance {

    public static String getInstanceId() {
        return System.getProperty("instance.id");
    }

    public static String getClusterName() {
        return System.getProperty("cluster.name");
    }

    public static boolean isAppSplit() {
        return Boolean.getBoolean("app.split");
    }

    public static boolean isDebugInstance() {
        return Boolean.getBoolean("debug.instance");
    }
}
