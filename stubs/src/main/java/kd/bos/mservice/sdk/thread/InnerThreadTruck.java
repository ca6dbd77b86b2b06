// Stand-in for the platform's inner thread truck: values carried by the current thread.
package kd.bos.mservice.sdk.thread;

import java.util.HashMap;
import java.util.Map;

public class InnerThreadTruck {

    private static final ThreadLocal<Map<String, Object>> values = ThreadLocal.withInitial(HashMap::new);

    public static void put(String key, Object value) {
        values.get().put(key, value);
    }

    public static Object get(String key) {
        return values.get().get(key);
    }
}
