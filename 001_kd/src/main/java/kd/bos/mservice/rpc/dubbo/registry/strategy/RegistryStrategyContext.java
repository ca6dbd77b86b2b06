package kd.bos.mservice.rpc.dubbo.registry.strategy;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.config.RegistryConfig;

import kd.bos.instance.Instance;
import kd.bos.mservice.rpc.dubbo.config.KDRegistryConfig;
import kd.bos.util.StringUtils;
import kd.bos.zk.ZKFactory;

/**
 * Builds the primary registry the way DubboRegistryConfigs builds the backup one, but from
 * dubbo.registry.address and with the protocol of the URL it is given.
 */
public class RegistryStrategyContext {

    public static RegistryConfig registryInit(URL url) {
        KDRegistryConfig registry = new KDRegistryConfig();

        String address = System.getProperty("dubbo.registry.address");
        // Startup fails with an Error when dubbo.registry.address is null or empty.
        if (StringUtils.isEmpty(address) || address.trim().length() == 0) {
            throw new Error(String.format("Dubbo starting failed, %s is not configured.", "dubbo.registry.address"));
        }
        // An address like host:port/root gives the root path "/root/".
        registry.setAddress(ZKFactory.getZkAddress(address));
        registry.setProtocol(url.getProtocol());
        if ("false".equals(System.getProperty("dubbo.registry.register"))) {
            registry.setRegister(false);
        }
        String dubboRPath = ZKFactory.getZkRootPath(address);
        String split = System.getProperty("dubbo.registry.clusterSplit");
        if ((split == null || "true".equals(split)) && Instance.getClusterName() != null) {
            registry.setRoot(dubboRPath + "kdubbo/" + Instance.getClusterName());
        } else {
            registry.setRoot(dubboRPath + "dubbo");
        }
        return registry;
    }
}
