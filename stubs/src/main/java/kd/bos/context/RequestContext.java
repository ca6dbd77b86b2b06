// Stand-in for the platform's request context: the current thread's request, held per thread.
package kd.bos.context;

import java.io.Serializable;

import kd.bos.debug.DebugInfo;

/**
 * Keeps one request context per thread: get() returns null until set() runs on that thread.
 */
public class RequestContext implements Serializable {

    private static final ThreadLocal<RequestContext> current = new ThreadLocal<>();

    private String traceId;

    private String clientUrl;

    private DebugInfo debugInfo;

    public static RequestContext get() {
        return current.get();
    }

    public static void set(RequestContext rc) {
        current.set(rc);
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getClientUrl() {
        return clientUrl;
    }

    public DebugInfo getDebugInfo() {
        return debugInfo;
    }

    public void setDebugInfo(DebugInfo debugInfo) {
        this.debugInfo = debugInfo;
    }
}
