/*
 * Tests the load balance handlers that Dubbo's `ExtensionLoader` returns under the names
 * "roundRobin" and "weight", calling `balance` with a URL list and a service key.
 */
package com.alibaba.dubbo.registry.zookeeper.loadbalance;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;

public class LoadBalanceHandlerTest {

    @Test
    public void roundRobinTurnsPerServiceKey() {
        LoadBalanceHandler handler = ExtensionLoader.getExtensionLoader(LoadBalanceHandler.class).getExtension("roundRobin");
        List<URL> urls = Arrays.asList(URL.valueOf("rest://127.0.0.1:8080/x"), URL.valueOf("rest://127.0.0.1:8081/x"));
        List<Integer> ports = new ArrayList<Integer>();
        // Each key keeps its own turn. Trace: s1 gives 8080, s1 gives 8081, s2 starts afresh at
        // 8080, and s1 wraps back to 8080.
        for (String serviceKey : new String[]{"s1", "s1", "s2", "s1"}) {
            ports.add(handler.balance(urls, serviceKey).getPort());
        }
        assertEquals(Arrays.asList(8080, 8081, 8080, 8080), ports);
    }

    /**
     * The timeout fails the test if any `balance` call does not return within five seconds.
     */
    @Test(timeout = 5000)
    public void weightPicksProvidersOfWeightOneOrZero() {
        LoadBalanceHandler handler = ExtensionLoader.getExtensionLoader(LoadBalanceHandler.class).getExtension("weight");
        URL single = URL.valueOf("rest://127.0.0.1:8080/x?weight=1");
        assertEquals(single, handler.balance(Arrays.asList(single), "one"));
        List<URL> urls = Arrays.asList(single, URL.valueOf("rest://127.0.0.1:8081/x?weight=1"));
        Set<Integer> ports = new HashSet<Integer>();
        // With equal weights, four draws are expected to reach both ports, and the set ignores
        // order and repeats.
        for (int i = 0; i < 4; i++) {
            ports.add(handler.balance(urls, "two").getPort());
        }
        assertEquals(new HashSet<Integer>(Arrays.asList(8080, 8081)), ports);
        List<URL> idle = Arrays.asList(URL.valueOf("rest://127.0.0.1:8082/x?weight=0"), URL.valueOf("rest://127.0.0.1:8083/x?weight=0"));
        // With both weights zero, consecutive calls on key "zero" go through the list in order:
        // 8082, then 8083.
        assertEquals(8082, handler.balance(idle, "zero").getPort());
        assertEquals(8083, handler.balance(idle, "zero").getPort());
    }
}
