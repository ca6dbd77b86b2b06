/*
 * Holds the consumer-side settings a REST client needs to reach a Dubbo registry. The constructor
 * records the application name and registry address as system properties. init runs once per
 * instance: it reads configured properties into this object, builds the consumer parameter map and
 * loads the registry URLs into urls, and getRegistryUrl then serves the first of them. getModule
 * supplies a module named after the application when none is set, and callers read the optional
 * ModuleSelector for module routing.
 */
package com.alibaba.dubbo.registry.zookeeper;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.Version;
import com.alibaba.dubbo.common.utils.ConfigUtils;
import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.common.utils.StringUtils;
import com.alibaba.dubbo.config.AbstractInterfaceConfig;
import com.alibaba.dubbo.config.ModuleConfig;
import com.alibaba.dubbo.rpc.cluster.extension.zsmart.ModuleSelector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RestServiceRegistryConfig extends AbstractInterfaceConfig {

    private static final long serialVersionUID = -3664606274298166924L;

    /**
     * Set at the start of init, so every later init call returns at once, even after a first call
     * that threw.
     */
    private transient volatile boolean initialized;

    private final List<URL> urls = new ArrayList<URL>();

    private ModuleSelector moduleSelector;

    public ModuleSelector getModuleSelector() {
        return moduleSelector;
    }

    public void setModuleSelector(ModuleSelector moduleSelector) {
        this.moduleSelector = moduleSelector;
    }

    public RestServiceRegistryConfig() {
        this(null, null);
    }

    public RestServiceRegistryConfig(String applicationName, String address) {

        // A blank name falls back to the dubbo.application.name property. If that is also blank,
        // the name becomes rest-ws- plus the local host and is published as that property for
        // later readers such as getModule.
        if (StringUtils.isBlank(applicationName)) {
            String property = ConfigUtils.getProperty("dubbo.application.name");
            if (StringUtils.isBlank(property)) {
                applicationName = "rest-ws-" + NetUtils.getLocalHost();
                System.setProperty("dubbo.application.name", applicationName);
            }
        } else {
            System.setProperty("dubbo.application.name", applicationName);
        }

        // A blank address is accepted only when dubbo.registry.address is already configured. Only
        // a missing property raises the exception; a blank one does not.
        if (StringUtils.isBlank(address)) {
            String property = ConfigUtils.getProperty("dubbo.registry.address");
            if (property == null) {
                throw new IllegalStateException("No such zookeeper address config! Please set zookeeper address.");
            }
        } else {
            System.setProperty("dubbo.registry.address", address);
        }
    }

    public URL getRegistryUrl() {
        // After a successful init this is the first registry's URL carrying the encoded refer
        // parameter. Before init the list is empty and get(0) throws.
        return urls.get(0);
    }

    @Override
    public ModuleConfig getModule() {
        // Never returns null: a missing module is created, and a blank module name is filled in,
        // from the dubbo.application.name property.
        if(module == null) {
            module = new ModuleConfig(System.getProperty("dubbo.application.name"));
        }
        else {
            String moduleName = module.getName();
            if (moduleName == null || moduleName.equals("")) {
                module.setName(System.getProperty("dubbo.application.name"));
            }
        }
        return module;
    }

    /**
     * initial registry urls
     */
    public void init() {
        if (initialized) {
            return;
        }
        initialized = true;

        appendProperties(this);

        // 收集consumer信息并格式化为key-value类型
        Map<String, String> map = new HashMap<String, String>();
        // Marks the registration as a consumer and records the Dubbo version, a timestamp and the
        // process id when known. The parameters of the application, the module and this config are
        // added after these.
        map.put("side", "consumer");
        map.put("dubbo", Version.getVersion());
        map.put("timestamp", String.valueOf(System.currentTimeMillis()));
        if (ConfigUtils.getPid() > 0) {
            map.put("pid", String.valueOf(ConfigUtils.getPid()));
        }
        appendParameters(map, application);
        appendParameters(map, module);
        appendParameters(map, this);

        checkApplication();

        // Each registry URL is stored twice, first with the consumer map encoded as its refer
        // parameter and then as loaded. getRegistryUrl therefore returns the refer-bearing copy of
        // the first registry.
        List<URL> us = loadRegistries(false);
        if (us != null && us.size() > 0) {
            for (URL u : us) {
                urls.add(u.addParameterAndEncoded("refer", StringUtils.toQueryString(map)));
                urls.add(u);
            }
        }

        // Having no registry configured is fatal, so once init returns normally, urls is not
        // empty.
        if (urls == null || urls.size() == 0) {
            throw new IllegalStateException("No such any registry to reference on the consumer " + getApplication().getName()
                + " use dubbo version " + Version.getVersion());
        }
    }

}
