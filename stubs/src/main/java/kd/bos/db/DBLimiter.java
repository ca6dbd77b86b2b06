// Stand-in for the platform's per-request database limiter: the current request's count is held per
// thread until end().
package kd.bos.db;

public class DBLimiter {

    private static final ThreadLocal<Integer> count = new ThreadLocal<>();

    public static void end() {
        count.remove();
    }
}
