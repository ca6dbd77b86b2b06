// Stand-in for the APM agent API (com.tingyun.*): the weaver's call of the original method. With no
// weaver, callOriginal runs what the caller playing the agent handed this thread, else returns null.
package com.tingyun.api.agent.inspect;

import java.util.concurrent.Callable;

public final class Inspecter {
    private static final ThreadLocal<Callable<?>> ORIGINAL = new ThreadLocal<Callable<?>>();

    private Inspecter() {
    }

    /** Hands the original method body (a value, or a throw) to this thread's callOriginal calls; null clears it. */
    public static void setOriginal(Callable<?> original) {
        ORIGINAL.set(original);
    }

    @SuppressWarnings("unchecked")
    public static <T> T callOriginal() {
        Callable<?> original = ORIGINAL.get();
        if (original == null) {
            return null;
        }
        try {
            return (T) original.call();
        } catch (Exception e) {
            throw Inspecter.<RuntimeException>rethrow(e);
        }
    }

    // Lets a checked exception of the original pass through unchanged, as from the woven method.
    @SuppressWarnings("unchecked")
    private static <E extends Exception> E rethrow(Exception e) throws E {
        throw (E) e;
    }
}
