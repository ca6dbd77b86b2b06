// Stand-in for the platform's distributed transaction context, held per thread.
package kd.bos.context;

import java.io.Serializable;

import kd.bos.util.ThreadLocals;

public class KdtxRequestContext implements Serializable {

    private static final ThreadLocal<KdtxRequestContext> current = ThreadLocals.register(new ThreadLocal<>());

    public static KdtxRequestContext get() {
        return current.get();
    }

    public static void set(KdtxRequestContext ctx) {
        current.set(ctx);
    }
}
