// Stand-in for the platform's request debug info; the one set up for the current thread is held per
// thread.
package kd.bos.debug;

import java.io.Serializable;

import kd.bos.util.ThreadLocals;

public class DebugInfo implements Serializable {

    private static final ThreadLocal<DebugInfo> current = ThreadLocals.register(new ThreadLocal<>());

    public static void setupThreadDebug(DebugInfo debugInfo) {
        current.set(debugInfo);
    }

    public static DebugInfo getThreadDebug() {
        return current.get();
    }
}
