// Stand-in for the platform's per-request cache limiter: the current request's count is held per
// thread until end().
package kd.bos.cache.redis;

public class CacheLimiter {

    private static final ThreadLocal<Integer> count = new ThreadLocal<>();

    public static void end() {
        count.remove();
    }
}
