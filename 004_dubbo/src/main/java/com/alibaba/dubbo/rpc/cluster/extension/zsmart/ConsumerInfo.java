/*
 * Carries the consumer details a route selection works from. The group, version and interface name
 * are fixed at construction, and a module and module version can be set afterwards.
 */
package com.alibaba.dubbo.rpc.cluster.extension.zsmart;

/**
 * 消费者信息：分组、版本、接口，以及消费者所在的模块和模块版本，交给 ModuleSelector 选择路由目标。
 *
 **/
public class ConsumerInfo {

    private final String group;

    private final String version;

    private final String interfaceName;

    /**
     * Both module fields stay null until their setters are called, since the constructor does not
     * take them.
     */
    private String module;

    private String moduleVersion;

    public ConsumerInfo(String group, String version, String interfaceName) {
        this.group = group;
        this.version = version;
        this.interfaceName = interfaceName;
    }

    public String getInterface() {
        return interfaceName;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getModuleVersion() {
        return moduleVersion;
    }

    public void setModuleVersion(String moduleVersion) {
        this.moduleVersion = moduleVersion;
    }
}
