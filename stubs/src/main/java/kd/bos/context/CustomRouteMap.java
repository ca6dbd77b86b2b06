// Stand-in for the platform's custom database routes: the current thread's route keys.
package kd.bos.context;

import java.util.HashMap;
import java.util.Map;

import kd.bos.util.ThreadLocals;

public class CustomRouteMap {

    private static final ThreadLocal<Map<String, String>> routes = ThreadLocals.register(ThreadLocal.withInitial(HashMap::new));

    public static Map<String, String> getRouteMap() {
        return routes.get();
    }

    public static void setDBRouteKey(String key, String value) {
        routes.get().put(key, value);
    }
}
