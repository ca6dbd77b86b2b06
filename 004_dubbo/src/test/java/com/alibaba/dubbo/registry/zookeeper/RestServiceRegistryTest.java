/*
 * Tests a REST service registry against a ZooKeeper test server that is started once for the class
 * and shared through static fields. The `providers` registry publishes and withdraws rest provider
 * URLs. `RestServiceRegistry` and `RestServiceManager`, built from a `RestServiceRegistryConfig`,
 * are expected to follow those changes. `config()` reads `address`, so it only works after
 * `startZookeeper` has run. Registrations are never withdrawn between tests, so the b.Svc
 * providers stay in ZooKeeper for the rest of the run. Notifications arrive asynchronously, which
 * is why checks on them go through `await`.
 */
package com.alibaba.dubbo.registry.zookeeper;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.registry.Registry;
import com.alibaba.dubbo.registry.support.AbstractRegistryFactory;
import com.alibaba.dubbo.remoting.zookeeper.zkclient.ZkclientZookeeperTransporter;
import com.alibaba.dubbo.rpc.cluster.extension.zsmart.ConsumerInfo;
import com.alibaba.dubbo.rpc.cluster.extension.zsmart.ModuleInfo;
import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RestServiceRegistryTest {

    private static TestingServer zookeeper;

    private static String address;

    private static Registry providers;

    @BeforeClass
    public static void startZookeeper() throws Exception {
        // Binds the test server to a port that `NetUtils` reports as free, and builds the registry
        // address from the port the server actually got.
        zookeeper = new TestingServer(NetUtils.getAvailablePort());
        address = "zookeeper://127.0.0.1:" + zookeeper.getPort();
        ZookeeperRegistryFactory factory = new ZookeeperRegistryFactory();
        factory.setZookeeperTransporter(new ZkclientZookeeperTransporter());
        // This registry client publishes the provider URLs that the classes under test are
        // expected to discover.
        providers = factory.getRegistry(URL.valueOf(address));
    }

    @AfterClass
    public static void stopZookeeper() throws Exception {
        // Registries are destroyed while the server is still up, so their clients can close
        // against a live server before it goes away.
        AbstractRegistryFactory.destroyAll();
        zookeeper.close();
    }

    private static URL provider(String iface, String address) {
        return URL.valueOf("rest://127.0.0.1:" + address + "&interface=" + iface + "&side=provider");
    }

    /**
     * Polls up to 100 times with 100 ms sleeps, about ten seconds in all, then checks once more so
     * that a timeout fails the test. Exceptions thrown by the condition propagate at once.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    /**
     * `init()` is called here because, as the config test shows, validation of the registry
     * happens there and can throw `IllegalStateException`.
     */
    private static RestServiceRegistryConfig config() {
        RestServiceRegistryConfig config = new RestServiceRegistryConfig("rest-test", address);
        config.init();
        return config;
    }

    @Test
    public void subscribeFollowsTheRegistry() throws Exception {
        RestServiceRegistry registry = new RestServiceRegistry(config());
        // There is no entry before the first subscription. Subscribing returns true the first time
        // and false for a duplicate.
        assertNull(registry.getRegistryEntry("a.Svc"));
        assertTrue(registry.subscribe("a.Svc"));
        assertFalse(registry.subscribe("a.Svc"));
        URL rest = provider("a.Svc", "8081/a.Svc?x=1");
        providers.register(rest);
        await(() -> registry.getRegistryEntry("a.Svc").getInvokerUrls().equals(Arrays.asList(rest)));
        assertEquals(Arrays.asList(rest), registry.getProviderUrls("a.Svc"));
        providers.unregister(rest);
        // The lambda dereferences the entry, so after unregistering the entry must remain with an
        // empty invoker list rather than disappear.
        await(() -> registry.getRegistryEntry("a.Svc").getInvokerUrls().isEmpty());
    }

    @Test
    public void managerBuildsUrlsOfBalancedProviders() throws Exception {
        // Provider a on 8081 has path api/b.Svc, `contextPath` ctx, `restPath` users and module m1
        // version 1. Provider b on 8082 has module m2 version 2 and weight 1.
        providers.register(provider("b.Svc", "8081/api/b.Svc?contextPath=ctx&restPath=users&module=m1&module.version=1"));
        providers.register(provider("b.Svc", "8082/b.Svc?module=m2&module.version=2&weight=1"));
        RestServiceRegistryConfig config = config();
        RestServiceManager manager = new RestServiceManager(config);
        // Expected HTTP forms: a combines `contextPath`, the leading path segment and `restPath`
        // into /ctx/api/users, and b, with none of these, reduces to host and port.
        String a = "http://127.0.0.1:8081/ctx/api/users", b = "http://127.0.0.1:8082";
        // The two picks are compared as a set, so the test holds whichever provider the rotation
        // starts with.
        assertEquals(new HashSet<String>(Arrays.asList(a, b)), new HashSet<String>(Arrays.asList(
                manager.getByRoundRobin("b.Svc").toString(), manager.getByRoundRobin("b.Svc").toString())));
        manager.getByWeight("b.Svc");
        manager.getByWeight("b.Svc");
        // The two weighted calls above are discarded, and the checked pair must then both be
        // provider a.
        assertEquals(Arrays.asList(a, a), Arrays.asList("" + manager.getByWeight("b.Svc"), "" + manager.getByWeight("b.Svc")));

        List<ModuleInfo> routed = new ArrayList<ModuleInfo>();
        // Records each consumer module it is offered and always routes to m1 version 1, so every
        // routed call must land on provider a.
        config.setModuleSelector((providerModules, consumerModule, consumerInfo) -> {
            routed.add(consumerModule);
            return new ModuleInfo("m1", "1");
        });
        ConsumerInfo consumer = new ConsumerInfo(null, null, "b.Svc");
        consumer.setModule("c");
        consumer.setModuleVersion("9");
        assertEquals(Arrays.asList(a, a, a), Arrays.asList("" + manager.getByRoundRobin(consumer),
                "" + manager.getByWeight(consumer), "" + manager.getByRoundRobin("b.Svc")));
        // The last entry shows that a call by bare service key also goes through the selector once
        // one is set, offering the application name "rest-test" with a null version.
        assertEquals(Arrays.asList(new ModuleInfo("c", "9"), new ModuleInfo("c", "9"), new ModuleInfo("rest-test", null)), routed);
        // A service with no providers yields null rather than an exception.
        assertNull(manager.getByRoundRobin("none.Svc"));
    }

    @Test
    public void configTakesNameAndAddressSettings() {
        URL registryUrl = config().getRegistryUrl();
        assertEquals(Arrays.asList("rest-test", "zookeeper"), Arrays.asList(registryUrl.getParameter("application"), registryUrl.getParameter("registry")));
        // The refer parameter is stored encoded, hence `getParameterAndDecoded`.
        assertTrue(registryUrl.getParameterAndDecoded("refer").contains("side=consumer"));
        try {
            // "N/A" is Dubbo's no-registry address, and `init()` rejects it with
            // `IllegalStateException`.
            new RestServiceRegistryConfig(null, "N/A").init();
            throw new AssertionError("no registry, yet no error");
        } catch (IllegalStateException expected) {
        }
        // Clearing the property keeps the null address from being filled in from
        // dubbo.registry.address, so the constructor itself must throw.
        System.clearProperty("dubbo.registry.address");
        try {
            new RestServiceRegistryConfig("rest-test", null);
            throw new AssertionError("no address, yet no error");
        } catch (IllegalStateException expected) {
        }
    }
}
