// Stand-in for the platform's binding of a request context to the current thread.
package kd.bos.context;

import kd.bos.util.ThreadLocals;

public class RequestContextThreadBinder {

    private static final ThreadLocal<RequestContext> bound = ThreadLocals.register(new ThreadLocal<>());

    public static void bind(RequestContext rc) {
        bound.set(rc);
    }
}
