// Stand-in for the platform's thread-local registry: release() clears, on the current thread, every
// thread-local registered here.
package kd.bos.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ThreadLocals {

    private static final List<ThreadLocal<?>> registered = new CopyOnWriteArrayList<>();

    public static <T> ThreadLocal<T> register(ThreadLocal<T> threadLocal) {
        registered.add(threadLocal);
        return threadLocal;
    }

    public static void release() {
        for (ThreadLocal<?> threadLocal : registered) {
            threadLocal.remove();
        }
    }
}
