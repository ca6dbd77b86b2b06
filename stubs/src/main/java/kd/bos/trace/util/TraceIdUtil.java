// Stand-in for the platform's trace ids: random ids in hex; the current trace id is held per thread.
package kd.bos.trace.util;

import java.util.concurrent.ThreadLocalRandom;

import kd.bos.util.ThreadLocals;

public class TraceIdUtil {

    private static final ThreadLocal<String> current = ThreadLocals.register(new ThreadLocal<>());

    public static long createId() {
        return ThreadLocalRandom.current().nextLong();
    }

    public static String idToHex(long id) {
        return Long.toHexString(id);
    }

    public static String createTraceIdString() {
        return idToHex(createId());
    }

    public static void setCurrentTraceId(String traceId) {
        current.set(traceId);
    }

    public static String getCurrentTraceId() {
        return current.get();
    }
}
