// Stand-in for the APM agent API (com.blueware): the weaver. callOriginal() runs what the caller playing
// the agent handed this thread with setOriginal (its value or its throw), once; with nothing handed it
// returns null.
package com.blueware.api.agent.weaver;

import java.util.concurrent.Callable;

public final class Weaver {

    private static final ThreadLocal<Callable<?>> ORIGINAL = new ThreadLocal<>();

    private Weaver() {
    }

    public static void setOriginal(Callable<?> original) {
        ORIGINAL.set(original);
    }

    @SuppressWarnings("unchecked")
    public static <T> T callOriginal() {
        Callable<?> original = ORIGINAL.get();
        ORIGINAL.remove();
        if (original == null) {
            return null;
        }
        try {
            return (T) original.call();
        } catch (Exception e) {
            throw Weaver.<RuntimeException>rethrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Exception> E rethrow(Exception e) throws E {
        throw (E) e;
    }
}
