/*
 * Holds the traced method for each TingYunInvocation in a static map keyed by the invocation's
 * UUID. put and remove are synchronized on the class.
 */
package com.zenbevex.agent.plugin.dubbo20;

import com.tingyun.agent.proxy.TracedMethod;

import java.util.IdentityHashMap;

public class TingYunInvocationExt {
    /**
     * Keys are compared by reference, so a lookup matches only the wrapper's own stored UUID
     * string.
     */
    private static IdentityHashMap<String,TingYunInvocationExt> ext = new IdentityHashMap<String,TingYunInvocationExt>();

    public TracedMethod tracedMethod;

    public TingYunInvocationExt(TracedMethod tracedMethod){
        this.tracedMethod=tracedMethod;
    }

    // the shared map is used from request threads and the finalizer thread
    public static synchronized void put(TingYunInvocation inv, TracedMethod tracedMethod) {
        ext.put(inv.getUUID(),new TingYunInvocationExt(tracedMethod));
    }

    public static synchronized TingYunInvocationExt remove(TingYunInvocation inv){
        return ext.remove(inv.getUUID());
    }
}
