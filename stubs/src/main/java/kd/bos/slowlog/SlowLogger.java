// Stand-in for the platform's slow log: a recorder that keeps the logged messages and the counts.
package kd.bos.slowlog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SlowLogger {

    public static final List<String> LOGGED = new CopyOnWriteArrayList<>();

    public static final Map<String, Integer> COUNTS = new ConcurrentHashMap<>();

    public static void log(String msg, Object[] args) {
        LOGGED.add(msg);
    }

    public static void count(String type) {
        COUNTS.merge(type, 1, Integer::sum);
    }
}
