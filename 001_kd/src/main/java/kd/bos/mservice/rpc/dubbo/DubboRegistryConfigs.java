/*
 * Builds, caches and hands out one set of Dubbo configuration objects per protocol name, filling
 * them from JVM system properties. getDubboRegistryConfigs creates the set on the first call for a
 * name. It wires the protocol and application into the provider and the application into the
 * consumer. It also gives the application, provider and consumer one shared registry list. The
 * primary registry comes from RegistryStrategyContext, and in HA mode a backup ZooKeeper registry
 * is appended. Later calls for the same name return the cached instance, so property changes made
 * after that first call are not picked up.
 */
package kd.bos.mservice.rpc.dubbo;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ConsumerConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ProviderConfig;
import com.alibaba.dubbo.config.RegistryConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.instance.Instance;
import kd.bos.mservice.common.limit.KServiceLimitUtil;
import kd.bos.mservice.rpc.dubbo.config.KDRegistryConfig;
import kd.bos.mservice.rpc.dubbo.registry.strategy.RegistryStrategyContext;
import kd.bos.resource.balancer.Configs;
import kd.bos.util.StringUtils;
import kd.bos.zk.ZKFactory;

public class DubboRegistryConfigs {

    private ApplicationConfig applicationConfig;

    private RegistryConfig registryConfig;

    private RegistryConfig backupRegistryConfig;

    private ProtocolConfig protocolConfig;

    private ProviderConfig providerConfig;

    private ConsumerConfig consumerConfig;

    /**
     * Holds the primary registry first and, in HA mode, the backup second. The same list object is
     * handed to the application, provider and consumer, so a change to it is seen by all three.
     */
    private List<RegistryConfig> registryConfigs = new ArrayList<RegistryConfig>(2);

    /**
     * Keyed by protocol name. computeIfAbsent on this map runs the build at most once per name
     * even with concurrent callers. If the build throws, nothing is stored and the next call tries
     * again.
     */
    private static Map<String, DubboRegistryConfigs> configsMap = new ConcurrentHashMap<>();

    // 对dubbo协议，生成dubbo:protocol的 threads，并支持自定义这个参数
    private static final String DUBBO_PROTOCOL_THREADS = "dubbo.protocol.threads";
    /**
     * Read instead of DUBBO_PROTOCOL_THREADS for the protocol thread count when RPC resource
     * balancing is enabled (see createProtocolConfig).
     */
    private static final String DUBBO_PROTOCOL_DISPATCH_THREADS = "dubbo.protocol.dispatch.threads";
    private static final String HEALTH_ACTIVE = "healthactive";

    /**
     * Instances are created only inside getDubboRegistryConfigs, so each protocol name maps to a
     * single object.
     */
    private DubboRegistryConfigs() {
    }

    public static DubboRegistryConfigs getDubboRegistryConfigs(String protocolName) {
        return configsMap.computeIfAbsent(protocolName, k -> {
            DubboRegistryConfigs config = new DubboRegistryConfigs();
            // The URL carries only the registry protocol: no host, port 0, and the protocol taken
            // from dubbo.registry.protocol with a default of zookeeper. registryInit turns it into
            // the primary registry.
            config.registryConfig = RegistryStrategyContext
                    .registryInit(new URL(null, null, 0).setProtocol(System.getProperty("dubbo.registry.protocol", "zookeeper")));
            config.applicationConfig = createApplicationConfig();
            config.protocolConfig = createProtocolConfig(protocolName);
            config.providerConfig = createProviderConfig(protocolName);
            config.consumerConfig = createConsumerConfig(protocolName);
            // The wiring runs only after all four objects exist, because each setter needs its
            // target already created.
            config.providerConfig.setProtocol(config.protocolConfig);
            config.providerConfig.setApplication(config.applicationConfig);
            config.consumerConfig.setApplication(config.applicationConfig);
            config.registryConfigs.add(config.registryConfig);
            // Boolean.getBoolean is true only when the system property equals "true", ignoring
            // case. Absent or any other value keeps the single-registry setup.
            boolean haEnable = Boolean.getBoolean("ha.component.enable");
            if (haEnable) {
                // With check off on both registries, Dubbo does not fail startup when one of them
                // is unreachable.
                config.registryConfig.setCheck(false);
                config.backupRegistryConfig = createBackupRegistryConfig();
                config.backupRegistryConfig.setCheck(false);
                config.registryConfigs.add(config.backupRegistryConfig);
            }
            config.applicationConfig.setRegistries(config.registryConfigs);
            config.providerConfig.setRegistries(config.registryConfigs);
            config.consumerConfig.setRegistries(config.registryConfigs);
            return config;
        });
    }

    /**
     * Timeout precedence: a non-empty mservice.consumer.readTimeout wins. It is also copied into
     * dubbo.consumer.timeout so later readers of that property see the same value. Otherwise
     * dubbo.consumer.timeout is used, with a default of 1000. A non-numeric value makes parseInt
     * throw, which aborts the whole build.
     */
    private static ConsumerConfig createConsumerConfig(String protocolName) {
        ConsumerConfig consumer = new ConsumerConfig();

        // dubbo.consumer.timeout = 1000
        String timeout = System.getProperty("mservice.consumer.readTimeout");
        if (StringUtils.isNotEmpty(timeout)) {
            System.setProperty("dubbo.consumer.timeout", timeout);
        } else {
            timeout = System.getProperty("dubbo.consumer.timeout", "1000");
        }
        consumer.setTimeout(Integer.parseInt(timeout));

        // dubbo.consumer.retries = 0
        String retries = System.getProperty("dubbo.consumer.retries", "0");
        consumer.setRetries(Integer.parseInt(retries));

        // The property name here is dubbo.consumers.loadbalance, and it defaults to healthactive.
        String loadbalance = System.getProperty("dubbo.consumers.loadbalance", HEALTH_ACTIVE);
        consumer.setLoadbalance(loadbalance);
        // Only these two strategies get the activelimit filter. Any other strategy leaves the
        // consumer filter unset.
        if ("leastactive".equals(loadbalance) || HEALTH_ACTIVE.equals(loadbalance)) {
            // 如果负载均衡为leastactive或healthactive,则增加服务端channel在途数统计
            consumer.setFilter("activelimit");
        }

        // The client transporter is read from dubbo.protocol.transporter (default netty4) for
        // dubbo and from http.protocol.transporter (default simple) for http. Any other name X
        // uses X.protocol.transporter with a default of netty4.
        String transClient;
        if ("dubbo".equals(protocolName)) {
            transClient = System.getProperty("dubbo.protocol.transporter", "netty4").trim();
        } else if ("http".equals(protocolName)) {
            transClient = System.getProperty("http.protocol.transporter", "simple").trim();
        } else {
            transClient = System.getProperty(protocolName + ".protocol.transporter", "netty4").trim();
        }
        consumer.setClient(transClient);
        return consumer;
    }

    /**
     * Dispatcher, thread pool and thread count are set on the provider only when their properties
     * are present. When absent, the provider carries no value for them, and the ProtocolConfig
     * built in createProtocolConfig holds the defaults.
     */
    private static ProviderConfig createProviderConfig(String protocolName) {
        ProviderConfig provider = new ProviderConfig();
        // dubbo.provider.timeout = 1000
        String timeout = System.getProperty("dubbo.provider.timeout", "1000");
        provider.setTimeout(Integer.parseInt(timeout));

        // dubbo.provider.retries = 0
        String retries = System.getProperty("dubbo.provider.retries", "0");
        provider.setRetries(Integer.parseInt(retries));

        String loadbalance = System.getProperty("dubbo.provider.loadbalance", HEALTH_ACTIVE);
        provider.setLoadbalance(loadbalance);

        String dispatcher = System.getProperty("dubbo.protocol.dispatcher");
        if (dispatcher != null) {
            provider.setDispatcher(dispatcher);
        }

        String threadpool = System.getProperty("dubbo.protocol.threadpool");
        if (threadpool != null) {
            provider.setThreadpool(threadpool.trim());
        }

        String threads = System.getProperty(DUBBO_PROTOCOL_THREADS);
        if (threads != null) {
            provider.setThreads(Integer.parseInt(threads.trim()));
        }
        // Tags every exported provider with this instance's id under the parameter instance.id.
        provider.setParameters(Collections.singletonMap("instance.id", Instance.getInstanceId()));

        // Uses the same properties as the consumer client. For http, however, the default is
        // tomcat rather than simple, and the value is not trimmed.
        String server;
        if ("dubbo".equals(protocolName)) {
            server = System.getProperty("dubbo.protocol.transporter", "netty4");
        } else if ("http".equals(protocolName)) {
            server = System.getProperty("http.protocol.transporter", "tomcat");
        } else {
            server = System.getProperty(protocolName + ".protocol.transporter", "netty4");
        }
        provider.setServer(server);
        return provider;
    }

    private static ApplicationConfig createApplicationConfig() {
        String name = System.getProperty("dubbo.application.name", "ierp");
        return new ApplicationConfig(name);
    }



    /**
     * Dispatcher defaults to all and the thread pool to cached. When resource balancing is on, the
     * thread count is dubbo.protocol.dispatch.threads (default 30); otherwise it is
     * dubbo.protocol.threads (default 200).
     */
    private static ProtocolConfig createProtocolConfig(String protocolName) {
        ProtocolConfig protocol = new ProtocolConfig();
        protocol.setName(protocolName);

        String dispatcher = System.getProperty("dubbo.protocol.dispatcher", "all");
        protocol.setDispatcher(dispatcher);

        String threadpool = System.getProperty("dubbo.protocol.threadpool", "cached");
        protocol.setThreadpool(threadpool);

        // dubbo.protocol.threads = 200
        String threads = Configs.isRpcResourceBalanceEnable()
                ? System.getProperty(DUBBO_PROTOCOL_DISPATCH_THREADS, "30")
                : System.getProperty(DUBBO_PROTOCOL_THREADS, "200");
        protocol.setThreads(Integer.parseInt(threads.trim()));

        // dubbo.protocol.port
        // RPC协议以及HTTP协议端口号
        String port = "";
        // The default port is 20880 for dubbo and 2880 for http. Any other name X reads
        // X.protocol.port, also defaulting to 20880.
        if ("dubbo".equals(protocolName)) {
            port = System.getProperty("dubbo.protocol.port", "20880").trim();
        } else if ("http".equals(protocolName)) {
            port = System.getProperty("http.protocol.port", "2880").trim();
        } else {
            port = System.getProperty(protocolName + ".protocol.port", "20880").trim();
        }
        protocol.setPort(Integer.parseInt(port));
        // The payload limit comes from KServiceLimitUtil and is narrowed from long to int.
        long payload = KServiceLimitUtil.getLimitSize();
        protocol.setPayload((int) payload);

        String host = System.getProperty("dubbo.protocol.host");// 设置服务注册的host,注意容器场景
        if (host != null) {
            protocol.setHost(host);
        }

        return protocol;
    }

    /**
     * Builds the HA backup registry from ha.zookeeper.backup. If that property is missing or
     * blank, it throws an Error whose message names dubbo.registry.address.backup, and
     * getDubboRegistryConfigs caches nothing.
     */
    private static RegistryConfig createBackupRegistryConfig() {
        KDRegistryConfig registry = new KDRegistryConfig();

        String protocol = System.getProperty("dubbo.registry.protocol", "zookeeper");

        String url = System.getProperty("ha.zookeeper.backup");
        if (StringUtils.isEmpty(url) && (url == null || url.trim().length() == 0)) {
            throw new Error(String.format("Dubbo starting failed, %s is not configured.", "dubbo.registry.address.backup"));
        }
        // root path like /dubbo/, can set rootpath
        registry.setAddress(ZKFactory.getZkAddress(url));
        registry.setProtocol(protocol);
        // add register property
        if ("false".equals(System.getProperty("dubbo.registry.register"))) {
            registry.setRegister(false);
        }
        String dubboRPath = ZKFactory.getZkRootPath(url);
        registry.setFaultTolerant(true);
        String split = System.getProperty("dubbo.registry.clusterSplit");
        // Cluster split applies when the property is absent or exactly "true". For example, a
        // ZooKeeper root of /r/ and cluster c1 give /r/kdubbo/c1. With no cluster name, or with
        // split off, the root is /r/dubbo.
        if (split == null || "true".equals(split)) {
            if (Instance.getClusterName() != null) {
                registry.setRoot(dubboRPath + "kdubbo/" + Instance.getClusterName());
            } else {
                registry.setRoot(dubboRPath + "dubbo");
            }
        } else {
            registry.setRoot(dubboRPath + "dubbo");
        }
        return registry;
    }

    public ApplicationConfig getApplicationConfig() {
        return applicationConfig;
    }

    public RegistryConfig getRegistryConfig() {
        return registryConfig;
    }

    /**
     * Null unless ha.component.enable was true when this instance was built.
     */
    public RegistryConfig getBackupRegistryConfig() {
        return backupRegistryConfig;
    }

    public ProtocolConfig getProtocolConfig() {
        return protocolConfig;
    }

    public ProviderConfig getProviderConfig() {
        return providerConfig;
    }

    public ConsumerConfig getConsumerConfig() {
        return consumerConfig;
    }

    /**
     * Returns the live shared list, not a copy.
     */
    public List<RegistryConfig> getRegistryConfigs() {
        return registryConfigs;
    }

}
