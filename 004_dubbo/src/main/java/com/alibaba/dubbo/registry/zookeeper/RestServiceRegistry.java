/*
 * Keeps one Zookeeper-backed Dubbo registry and, for each interface name, a RegistryEntry that is
 * subscribed at most once. The constructor builds a ZookeeperRegistryFactory with a zkclient
 * transporter and gets a Registry for the config's registry URL. subscribe creates the entry
 * lazily under a per-interface lock and passes it to the registry as the subscription listener.
 * getRegistryEntry and getProviderUrls read the entry afterwards and see null until a subscribe
 * has finished.
 */
package com.alibaba.dubbo.registry.zookeeper;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.utils.Holder;
import com.alibaba.dubbo.registry.Registry;
import com.alibaba.dubbo.registry.integration.RegistryEntry;
import com.alibaba.dubbo.remoting.zookeeper.zkclient.ZkclientZookeeperTransporter;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class RestServiceRegistry {

    private final RestServiceRegistryConfig config;

    private final ZookeeperRegistryFactory registryFactory;

    private final Registry registry;

    /**
     * Holds one Holder per interface name. The map entry appears on the first subscribe attempt,
     * while the holder's value is set only after doSubscribe succeeds.
     */
    private final ConcurrentHashMap<String, Holder<RegistryEntry>> registryEntries = new ConcurrentHashMap<String, Holder<RegistryEntry>>();


    public RestServiceRegistry(RestServiceRegistryConfig registryConfig) {
        this.config = registryConfig;
        // The factory must exist before createRegistry runs, since createRegistry uses this field.
        this.registryFactory = createRegistryFactory();
        this.registry = createRegistry(config.getRegistryUrl());
    }

    private ZookeeperRegistryFactory createRegistryFactory() {
        ZkclientZookeeperTransporter zookeeperTransporter = new ZkclientZookeeperTransporter();
        ZookeeperRegistryFactory registryFactory = new ZookeeperRegistryFactory();
        registryFactory.setZookeeperTransporter(zookeeperTransporter);
        return registryFactory;
    }

    private Registry createRegistry(URL url) {
        // Replaces the URL's protocol with its registry parameter, or dubbo when that is absent,
        // and drops the parameter. A URL carrying registry=zookeeper therefore reaches the factory
        // with protocol zookeeper.
        URL registryURL = url.setProtocol(url.getParameter("registry", "dubbo")).removeParameter("registry");
        return registryFactory.getRegistry(registryURL);
    }

    public void subscribe(List<String> interfaceList) {
        for (String interfaceName : interfaceList) {
            subscribe(interfaceName);
        }
    }

    /**
     * 订阅服务
     * @param interfaceName interface fully qualified name, eg, com.alibaba.dubbo.demo.DemoService
     */
    public boolean subscribe(String interfaceName) {
        // putIfAbsent followed by a fresh get makes racing callers share whichever Holder won, so
        // all of them lock the same object below.
        Holder<RegistryEntry> holder = registryEntries.get(interfaceName);
        if (holder == null) {
            registryEntries.putIfAbsent(interfaceName, new Holder<RegistryEntry>());
            holder = registryEntries.get(interfaceName);
        }

        boolean subscribed = false;
        RegistryEntry registryEntry = holder.get();
        // Double-checked under the holder's lock so doSubscribe runs once per interface, and only
        // the thread that performed it gets true. If doSubscribe throws, the holder stays empty
        // and a later call tries again.
        if (registryEntry == null) {
            synchronized (holder) {
                registryEntry = holder.get();
                if (registryEntry == null) {
                    registryEntry = doSubscribe(interfaceName);
                    subscribed = true;
                    holder.set(registryEntry);
                }
            }
        }
        return subscribed;
    }

    private RegistryEntry doSubscribe(String interfaceName) {
        RegistryEntry registryEntry = new RegistryEntry(interfaceName, config.getRegistryUrl());

        // Registers this consumer under category consumers with check=false, then subscribes to
        // providers, configurators and routers with the entry as listener. Each addParameter call
        // yields a new URL, so subscribeUrl itself is the same in both calls.
        URL subscribeUrl = registryEntry.getSubscribeUrl();
        registry.register(subscribeUrl.addParameters("category", "consumers",
            "check", String.valueOf(false)));
        //订阅服务
        registry.subscribe(subscribeUrl.addParameter("category", "providers"
            + "," + "configurators"
            + "," + "routers"), registryEntry);
        return registryEntry;
    }

    /**
     * 获取订阅的服务
     *
     * @param interfaceName interface fully qualified name, eg, com.alibaba.dubbo.demo.DemoService.
     * @return registryEntry
     */
    public RegistryEntry getRegistryEntry(String interfaceName) {
        // Returns null for an interface never subscribed, and also while its first subscription is
        // still in progress.
        Holder<RegistryEntry> holder = registryEntries.get(interfaceName);
        if (holder == null) {
            return null;
        }
        return holder.get();
    }

    /**
     * Subscribes this registry to the interface once and returns its current providers.
     */
    public List<URL> getProviderUrls(String interfaceName) {
        // Because of the subscribe just before it, the entry read here exists unless doSubscribe
        // threw.
        subscribe(interfaceName);
        RegistryEntry registryEntry = getRegistryEntry(interfaceName);
        return registryEntry.getInvokerUrls();
    }


    /**
     * Polls one interface every five seconds and prints its provider count and URLs. The registry
     * address comes from the dubbo.registry.address system property when that is set.
     */
    public static void main(String[] args) {
        RestServiceRegistryConfig config = new RestServiceRegistryConfig(null, System.getProperty("dubbo.registry.address", "zookeeper" + "://10.45.7.48:2181"));
        config.init();
        RestServiceRegistry registry = new RestServiceRegistry(config);

        try {
            while (true) {
                registry.subscribe("com.alibaba.dubbo.demo.user.facade.AnotherUserRestService");
                RegistryEntry registryEntry = registry.getRegistryEntry("com.alibaba.dubbo.demo.user.facade.AnotherUserRestService");
                System.out.println("--------------------------------------");
                System.out.println(registryEntry.getInvokerUrls().size());
                System.out.println(registryEntry.getInvokerUrls());
                Thread.sleep(5000);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
