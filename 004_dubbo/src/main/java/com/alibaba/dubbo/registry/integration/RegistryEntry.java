/*
 * Keeps one interface's registry subscription state. The constructor builds the consumer subscribe
 * URL from the registry URL's refer parameter. Each notify call sorts the pushed URLs into router,
 * configurator and provider lists. A non-empty list replaces the stored one, and a provider list
 * holding just an empty-protocol URL clears the providers. Stored provider URLs are then rewritten
 * by the current configurators in sorted order. Nothing is synchronized; only the configurators
 * field is volatile.
 */
package com.alibaba.dubbo.registry.integration;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;
import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.common.utils.StringUtils;
import com.alibaba.dubbo.registry.NotifyListener;
import com.alibaba.dubbo.rpc.cluster.Configurator;
import com.alibaba.dubbo.rpc.cluster.ConfiguratorFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegistryEntry implements NotifyListener {
	
    private static final Logger logger = LoggerFactory.getLogger(RegistryDirectory.class);
    
	private final String interfaceName;
	
    private final URL subscribeUrl;
	
    /**
     * The three URL lists are replaced, never changed in place, so a view from a getter keeps
     * showing the list stored when it was taken.
     */
    private List<URL> invokerUrls = new ArrayList<URL>();
    
    private List<URL> routerUrls = new ArrayList<URL>();
    
    private List<URL> configuratorUrls = new ArrayList<URL>();
    
    /**
     * Read once into a local in refreshInvoker so a concurrent notify cannot swap it mid-loop.
     */
    private volatile List<Configurator> configurators;
    
    private static final ConfiguratorFactory configuratorFactory = ExtensionLoader.getExtensionLoader(ConfiguratorFactory.class).getAdaptiveExtension(); 

	public RegistryEntry(String interfaceName, URL registryURL) {
		this.interfaceName = interfaceName;
		// The refer value is decoded and parsed as a query string, for example "a=1&b=2" into
		// {a=1, b=2}.
		Map<String, String> queryMap = StringUtils.parseQueryString(registryURL.getParameterAndDecoded(Constants.REFER_KEY));
        // Path becomes the interface name, the registry's own parameters give way to the refer
        // parameters, and the monitor parameter is dropped.
        URL url = registryURL.setPath(interfaceName).clearParameters().addParameters(queryMap)
                .removeParameter(Constants.MONITOR_KEY);
        // The subscribe URL uses the consumer protocol, the local host address and port 0.
        subscribeUrl = new URL(Constants.CONSUMER_PROTOCOL, NetUtils.getLocalHost(), 0, interfaceName, url.getParameters());
	}

	public String getInterfaceName() {
		return interfaceName;
	}

	public URL getSubscribeUrl() {
		return subscribeUrl;
	}
	
	public List<URL> getInvokerUrls() {
		return Collections.unmodifiableList(invokerUrls);
	}

	public List<URL>  getRouterUrls() {
		return Collections.unmodifiableList(routerUrls);
	}

	public List<URL> getConfiguratorUrls() {
		return Collections.unmodifiableList(configuratorUrls);
	}

	@Override
	public void notify(List<URL> urls) {
		List<URL> invokerUrls = new ArrayList<URL>();
        List<URL> routerUrls = new ArrayList<URL>();
        List<URL> configuratorUrls = new ArrayList<URL>();
        for (URL url : urls) {
            String protocol = url.getProtocol();
            String category = url.getParameter(Constants.CATEGORY_KEY, Constants.DEFAULT_CATEGORY);
            // Routers are tested first, so a URL that matches both the router and the configurator
            // tests lands in routers.
            if (Constants.ROUTERS_CATEGORY.equals(category)
                    || Constants.ROUTE_PROTOCOL.equals(protocol)) {
            	routerUrls.add(url);
            } else if (Constants.CONFIGURATORS_CATEGORY.equals(category)
                    || Constants.OVERRIDE_PROTOCOL.equals(protocol)) {
            	configuratorUrls.add(url);
            } else if (Constants.PROVIDERS_CATEGORY.equals(category)) {
            	// Providers on any protocol other than rest are dropped without a warning; an empty
            	// URL is kept so that refreshInvoker clears the providers.
            	if ("rest".equals(url.getProtocol()) || Constants.EMPTY_PROTOCOL.equals(protocol)) {
            		// rest providers and the empty marker are the only provider URLs kept.
            		invokerUrls.add(url);	
            	}
            } else {
                logger.warn("Unsupported category " + category + " in notified url: " + url + " from registry " + getSubscribeUrl().getAddress() + " to consumer " + NetUtils.getLocalHost());
            }
        }
        
        // A batch with no configurator or router URLs leaves the previously stored ones in place.
        if (configuratorUrls != null && configuratorUrls.size() > 0) {
            this.configurators = toConfigurators(configuratorUrls);
        }
        if (configuratorUrls != null && configuratorUrls.size() > 0) {
        	this.configuratorUrls = configuratorUrls; 
        }
        if (routerUrls != null && routerUrls.size() > 0) {
        	this.routerUrls = routerUrls; 
        }
        refreshInvoker(invokerUrls);
	}

    private void refreshInvoker(List<URL> invokerUrls){
        // A lone empty-protocol URL clears the providers and skips the configurators.
        if (invokerUrls != null && invokerUrls.size() == 1 && invokerUrls.get(0) != null
                && Constants.EMPTY_PROTOCOL.equals(invokerUrls.get(0).getProtocol())) {
        	this.invokerUrls = new ArrayList<URL>();
        } else {
        	// An empty batch keeps the previous providers, and the configurators below then run
        	// again over those stored URLs.
        	if (invokerUrls.size() > 0) {
        		this.invokerUrls = invokerUrls;
        	}
            List<Configurator> localConfigurators = this.configurators; // local reference
            if(localConfigurators != null && localConfigurators.size() > 0) {
            	List<URL> configuredInvokerUrls = new ArrayList<URL>();
                for (URL  invokerUrl: this.invokerUrls) {
                    for (Configurator configurator : localConfigurators) {
                        // Configurators chain: with c1 and c2 each URL becomes
                        // c2.configure(c1.configure(url)).
                        invokerUrl = configurator.configure(invokerUrl);
                    }
                    configuredInvokerUrls.add(invokerUrl);
                }
                this.invokerUrls = configuredInvokerUrls;
            }
        }
    }

    /**
     * An empty-protocol URL discards every configurator collected so far and stops; a URL with no
     * parameters besides anyhost discards them and moves on. Example: [A, anyhost-only B, C]
     * yields [C], and [A, empty] yields []. The result is sorted by the Configurator ordering.
     */
    public static List<Configurator> toConfigurators(List<URL> urls) {
        List<Configurator> configurators = new ArrayList<Configurator>(urls == null ? 0 : urls.size());
        if (urls == null || urls.size() == 0) {
            return configurators;
        }
        for (URL url : urls) {
            if (Constants.EMPTY_PROTOCOL.equals(url.getProtocol())) {
                configurators.clear();
                break;
            }
            Map<String, String> override = new HashMap<String, String>(url.getParameters());
            // anyhost alone does not count as an override parameter
            override.remove(Constants.ANYHOST_KEY);
            if (override.size() == 0) {
                configurators.clear();
                continue;
            }
            configurators.add(configuratorFactory.getConfigurator(url));
        }
        Collections.sort(configurators);
        return configurators;
    }
}
