// Stand-in for the platform's request timeout: the timeout of the current thread's request, held
// per thread.
package kd.bos.context;

public class RequestTimeoutContext {

    private static final ThreadLocal<RequestTimeoutContext> current = new ThreadLocal<>();

    private final long timeout;

    private final boolean automaticTimeout;

    public RequestTimeoutContext(long timeout, boolean automaticTimeout) {
        this.timeout = timeout;
        this.automaticTimeout = automaticTimeout;
    }

    public static RequestTimeoutContext get() {
        return current.get();
    }

    public static void set(RequestTimeoutContext ctx) {
        current.set(ctx);
    }

    public long getTimeout() {
        return timeout;
    }

    public boolean isAutomaticTimeout() {
        return automaticTimeout;
    }
}
