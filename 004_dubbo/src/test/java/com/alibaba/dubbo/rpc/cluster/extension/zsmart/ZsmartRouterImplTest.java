/*
 * Tests `ZsmartRouterImpl.preRoute`, which narrows invokers to the provider module and version
 * that a `ModuleSelector` picks for the consumer. A map from URL to invoker supplies the modules.
 * Without a selector the input list comes back as is. The one-element `target` array lets a single
 * selector lambda return a different module for each call.
 */
package com.alibaba.dubbo.rpc.cluster.extension.zsmart;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.support.MockInvoker;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class ZsmartRouterImplTest {

    @Test
    public void preRouteKeepsTheSelectedModuleAndVersion() {
        Map<URL, Invoker<Object>> invokers = new LinkedHashMap<URL, Invoker<Object>>();
        // Four providers in order: a/1, a/2, b/1, and a/1 again with an extra parameter. The
        // `LinkedHashMap` keeps that order, so the indices into `all` are stable.
        for (String p : new String[]{"a&module.version=1", "a&module.version=2", "b&module.version=1", "a&module.version=1&x=y"}) {
            URL url = URL.valueOf("dubbo://127.0.0.1:20880/x.Svc?module=" + p);
            invokers.put(url, new MockInvoker<Object>(url));
        }
        List<Invoker<Object>> all = new ArrayList<Invoker<Object>>(invokers.values());
        URL consumer = URL.valueOf("consumer://127.0.0.1/x.Svc?module=c&module.version=9");
        ZsmartRouterImpl router = new ZsmartRouterImpl();
        // With no selector set, the very same list instance is returned.
        assertSame(all, router.preRoute(all, invokers, consumer));

        List<ModuleInfo> seen = new ArrayList<ModuleInfo>();
        ModuleInfo[] target = {new ModuleInfo("a", "1")};
        router.setModuleSelector((providers, consumerModule, consumerInfo) -> {
            seen.addAll(providers);
            seen.add(consumerModule);
            return target[0];
        });
        // Invokers 0 and 3 both carry module a version 1; the extra x=y parameter does not affect
        // the match.
        assertEquals(Arrays.asList(all.get(0), all.get(3)), router.preRoute(all, invokers, consumer));
        // The selector is offered each distinct provider module once, in order of first appearance
        // (the second a/1 is not repeated), followed by the consumer's module c/9.
        assertEquals(Arrays.asList(new ModuleInfo("a", "1"), new ModuleInfo("a", "2"), new ModuleInfo("b", "1"), new ModuleInfo("c", "9")), seen);
        target[0] = new ModuleInfo("a", "");
        // An empty version matches every version of module a: invokers 0, 1 and 3.
        assertEquals(3, router.preRoute(all, invokers, consumer).size());
        target[0] = new ModuleInfo("b", "2");
        try {
            // Module b exists only at version 1, so selecting b/2 matches nothing and must raise
            // `RpcException`.
            router.preRoute(all, invokers, consumer);
            throw new AssertionError("no provider matched, yet no error");
        } catch (RpcException expected) {
        }
    }
}
