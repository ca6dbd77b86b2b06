/*
 * Picks one REST provider for a Java interface and returns it as an HTTP java.net.URL. A public
 * lookup builds or takes a ConsumerInfo. getProviderUrls subscribes the interface through the
 * RestServiceRegistry and reads its provider URLs, and doModuleSelect narrows them to the module
 * the config's ModuleSelector routes to when one is set. A LoadBalanceHandler extension then picks
 * one URL, and getRestUrl turns that Dubbo URL into an http address.
 */
package com.alibaba.dubbo.registry.zookeeper;

import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;
import com.alibaba.dubbo.config.ModuleConfig;
import com.alibaba.dubbo.registry.integration.RegistryEntry;
import com.alibaba.dubbo.registry.zookeeper.loadbalance.LoadBalanceHandler;
import com.alibaba.dubbo.rpc.cluster.extension.zsmart.ConsumerInfo;
import com.alibaba.dubbo.rpc.cluster.extension.zsmart.ModuleInfo;
import com.alibaba.dubbo.rpc.cluster.extension.zsmart.ModuleSelector;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RestServiceManager {

    private static final Logger logger = LoggerFactory.getLogger(RestServiceManager.class);

    private RestServiceRegistry restServiceRegistry;

    private RestServiceRegistryConfig restServiceRegistryConfig;

    /**
     * Order matters: init must fill the config's registry URLs before RestServiceRegistry is
     * constructed, because the registry constructor reads the first of them and that list is empty
     * until init runs.
     */
    public RestServiceManager(RestServiceRegistryConfig config) {
        restServiceRegistryConfig = config;
        restServiceRegistryConfig.init();
        restServiceRegistry = new RestServiceRegistry(config);
    }

    /**
     * Builds a ConsumerInfo for the interface, taking the module name and version from the
     * config's module so module routing can compare the caller's module with the providers'. The
     * config's getModule creates a module when none was set.
     */
    public URL getByRoundRobin(String interfaceName) {
        ConsumerInfo consumerInfo = new ConsumerInfo(null, null, interfaceName);

        ModuleConfig moduleConfig = restServiceRegistryConfig.getModule();
        if(moduleConfig != null) {
            consumerInfo.setModule(moduleConfig.getName());
            consumerInfo.setModuleVersion(moduleConfig.getVersion());
        }
        return getByRoundRobin(consumerInfo);
    }

    /**
     * Picks with the load balancer registered under the extension name roundRobin. A null pick
     * from the handler comes back as null through getRestUrl.
     */
    public URL getByRoundRobin(ConsumerInfo consumerInfo) {
        List<com.alibaba.dubbo.common.URL> providerUrls = getProviderUrls(consumerInfo);
        LoadBalanceHandler loadBalanceHandler = ExtensionLoader.getExtensionLoader(LoadBalanceHandler.class).getExtension("roundRobin");
        com.alibaba.dubbo.common.URL url = loadBalanceHandler.balance(providerUrls, consumerInfo.getInterface());
        return getRestUrl(url);
    }



    /**
     * Works like the interface-name overload of getByRoundRobin, but ends in the weight balancer.
     */
    public URL getByWeight(String interfaceName) {
        ConsumerInfo consumerInfo = new ConsumerInfo(null, null, interfaceName);
        ModuleConfig moduleConfig = restServiceRegistryConfig.getModule();
        if(moduleConfig != null) {
            consumerInfo.setModule(moduleConfig.getName());
            consumerInfo.setModuleVersion(moduleConfig.getVersion());
        }
        return getByWeight(consumerInfo);
    }

    /**
     * Same flow as the ConsumerInfo overload of getByRoundRobin, using the extension named weight
     * instead.
     */
    public URL getByWeight(ConsumerInfo consumerInfo) {
        List<com.alibaba.dubbo.common.URL> providerUrls = getProviderUrls(consumerInfo);
        LoadBalanceHandler loadBalanceHandler = ExtensionLoader.getExtensionLoader(LoadBalanceHandler.class).getExtension("weight");
        com.alibaba.dubbo.common.URL url = loadBalanceHandler.balance(providerUrls, consumerInfo.getInterface());
        return getRestUrl(url);
    }

    private URL getRestUrl(com.alibaba.dubbo.common.URL url) {
        URL restUrl = null;
        if(url != null) {
            String protocol = "http";
            String host = url.getHost();
            int port = url.getPort();
            StringBuffer path = new StringBuffer();

            String context_path = url.getParameter("contextPath");
            if (context_path != null && !context_path.equals("") && !context_path.equals("/")) {
                if (!context_path.startsWith("/")) {
                    path.append("/");
                }
                path.append(context_path);
            }

            String rest_context_path = getContextPath(url);
            if(!rest_context_path.equals("")) {
                if (!rest_context_path.startsWith("/")) {
                    path.append("/");
                }
                path.append(rest_context_path);
            }

            String restPath = url.getParameter("restPath");
            if (restPath != null && !restPath.equals("")) {
                if (!restPath.startsWith("/")) {
                    path.append("/");
                }
                path.append(restPath);
            }

            try {
                restUrl = new URL(protocol, host, port, path.toString());
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return restUrl;
    }

    /**
     * Returns the text before the first slash of the provider path, so api/com.x.Svc yields api. A
     * path with no slash, or one that starts with a slash, yields the empty string.
     */
    private String getContextPath(com.alibaba.dubbo.common.URL url) {
        int pos = url.getPath().indexOf("/");
        return pos > 0 ? url.getPath().substring(0, pos) : "";
    }

    /**
     * Subscribing first makes sure a registry entry exists for the interface, because
     * getRegistryEntry returns null for an interface that was never subscribed. Without a
     * ModuleSelector in the config, every current provider is returned unfiltered.
     */
    private List<com.alibaba.dubbo.common.URL> getProviderUrls(ConsumerInfo consumerInfo) {
        String interfaceName = consumerInfo.getInterface();
        restServiceRegistry.subscribe(interfaceName);
        RegistryEntry registryEntry = restServiceRegistry.getRegistryEntry(interfaceName);
        List<com.alibaba.dubbo.common.URL> providerUrls = registryEntry.getInvokerUrls();
        ModuleSelector moduleSelector = this.restServiceRegistryConfig.getModuleSelector();
        if(moduleSelector != null) {
            providerUrls = doModuleSelect(moduleSelector, providerUrls, consumerInfo);
        }
        return providerUrls;
    }

    private List<com.alibaba.dubbo.common.URL> doModuleSelect(ModuleSelector moduleSelector, List<com.alibaba.dubbo.common.URL> providerUrls,
                                                              ConsumerInfo consumerInfo) {
        List<com.alibaba.dubbo.common.URL> urls = new ArrayList<com.alibaba.dubbo.common.URL>();

        List<ModuleInfo> providerModuleInfoList = new ArrayList<ModuleInfo>();
        Set<ModuleInfo> cacheSet = new HashSet<ModuleInfo>();
        // Collects the distinct module name and version pairs that the providers advertise. The
        // list keeps first-seen order, and the set drops repeats by ModuleInfo equality.
        for(com.alibaba.dubbo.common.URL providerUrl : providerUrls) {
            String moduleName = providerUrl.getParameter("module");
            String version = providerUrl.getParameter("module.version");
            ModuleInfo module = new ModuleInfo(moduleName, version);
            if(!cacheSet.contains(module)) {
                cacheSet.add(module);
                providerModuleInfoList.add(module);
            }
        }
        // Only logs a warning: selection still runs with null fields in the consumer's ModuleInfo.
        if(consumerInfo.getModule() == null || consumerInfo.getModuleVersion() == null) {
            logger.warn("ModuleSelector error, missing necessary field in consumerInfo!");
        }
        ModuleInfo consumerModuleInfo = new ModuleInfo(consumerInfo.getModule(), consumerInfo.getModuleVersion());
        ModuleInfo targetModuleInfo = moduleSelector.route(providerModuleInfoList, consumerModuleInfo, consumerInfo);
        String targetModuleName = targetModuleInfo.getModuleName();
        String targetVersion = targetModuleInfo.getVersion();

        // Keeps a provider when it matches the routed target. A null or empty target name or
        // version matches any value, so a target of module order with an empty version keeps every
        // provider of module order, whatever its version.
        for (com.alibaba.dubbo.common.URL url : providerUrls) {
            if ((targetModuleName == null || targetModuleName.equals("")
                || targetModuleName.equals(url.getParameter("module")))
                && (targetVersion == null || targetVersion.equals("")
                || targetVersion.equals(url.getParameter("module.version")))) {
                urls.add(url);
            }
        }
        return urls;
    }


    public static void main(String[] args) {

    }
}
