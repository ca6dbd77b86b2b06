package kd.bos.mservice.rpc.dubbo.config;

import com.alibaba.dubbo.config.RegistryConfig;

/**
 * A registry with a root path and a fault-tolerant flag. Dubbo puts both on the registry URL, as
 * parameters "root" and "fault.tolerant".
 */
public class KDRegistryConfig extends RegistryConfig {

    private String root;

    private Boolean faultTolerant;

    public String getRoot() {
        return root;
    }

    public void setRoot(String root) {
        this.root = root;
    }

    public Boolean getFaultTolerant() {
        return faultTolerant;
    }

    public void setFaultTolerant(Boolean faultTolerant) {
        this.faultTolerant = faultTolerant;
    }
}
