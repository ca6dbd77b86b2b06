/*
 * Tests how a RegistryEntry for x.Svc keeps its provider, router and configurator URLs across
 * registry notifications, and how InvokerUrlSorter narrows provider lists.
 */
package com.alibaba.dubbo.registry.integration;

import com.alibaba.dubbo.common.URL;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class RegistryEntryTest {

    /**
     * The refer parameter is URL-encoded and decodes to interface=x.Svc.
     */
    private static final URL REGISTRY = URL.valueOf("registry://127.0.0.1:2181/x?refer=interface%3Dx.Svc");

    private static final URL REST = URL.valueOf("rest://127.0.0.1:8080/x.Svc?side=provider");

    @Test
    public void notifyKeepsRestProvidersAndAppliesConfiguratorsInOrder() {
        RegistryEntry entry = new RegistryEntry("x.Svc", REGISTRY);
        entry.notify(Arrays.asList(REST, URL.valueOf("dubbo://127.0.0.1:20880/x.Svc"),
                URL.valueOf("route://0.0.0.0/x.Svc?category=routers&rule=a"),
                URL.valueOf("override://127.0.0.1:8080/x.Svc?category=configurators&weight=9"),
                URL.valueOf("override://0.0.0.0/x.Svc?category=configurators&weight=5&timeout=7")));
        // Only the rest provider is kept. It ends with weight 9 from the override naming its host
        // and port, and timeout 7 from the any-host override, whose weight 5 does not prevail.
        List<URL> configured = Arrays.asList(REST.addParameter("weight", 9).addParameter("timeout", 7));
        // An empty notification keeps the earlier lists, so the same check passes twice.
        for (int i = 0; i < 2; i++) {
            assertEquals(Arrays.asList(configured, 1, 2), Arrays.asList(entry.getInvokerUrls(), entry.getRouterUrls().size(), entry.getConfiguratorUrls().size()));
            entry.notify(Collections.<URL>emptyList());
        }

        entry.notify(Arrays.asList(URL.valueOf("empty://127.0.0.1/x.Svc?category=providers")));
        assertEquals(0, entry.getInvokerUrls().size());
    }

    @Test
    public void sorterPrefersProjectizedProviders() {
        RegistryDirectory<Object> directory = new RegistryDirectory<Object>(Object.class, REGISTRY);
        URL projectized = REST.addParameter("zsmart.projectized", true);
        InvokerUrlSorter sorter = new InvokerUrlSorter();
        // When projectized providers are present, the others are dropped. A list with none of
        // them, or with only one URL, comes back as the same instance.
        assertEquals(Arrays.asList(projectized), sorter.beforeRefreshInvoker(Arrays.asList(REST, projectized), directory));
        List<URL> plain = Arrays.asList(REST, REST.setPort(8081));
        assertSame(plain, sorter.beforeRefreshInvoker(plain, directory));
        List<URL> single = Arrays.asList(projectized);
        assertSame(single, sorter.beforeRefreshInvoker(single, directory));
    }
}
