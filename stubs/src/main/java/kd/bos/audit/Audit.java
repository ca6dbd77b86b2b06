// Stand-in for the platform's audit: a closed scope is kept for the current thread with its cost;
// finallyAudit() records the thread's scopes.
package kd.bos.audit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Audit {

    public static final List<String> RECORDED = new CopyOnWriteArrayList<>();

    private static final ThreadLocal<List<String>> closed = ThreadLocal.withInitial(ArrayList::new);

    public static Auditable audit(String name, Object[] args) {
        long start = System.currentTimeMillis();
        return () -> closed.get().add(name + Arrays.toString(args) + " " + (System.currentTimeMillis() - start) + "ms");
    }

    public static void finallyAudit() {
        RECORDED.addAll(closed.get());
        closed.remove();
    }
}
