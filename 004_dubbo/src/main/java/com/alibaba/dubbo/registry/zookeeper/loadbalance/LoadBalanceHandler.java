package com.alibaba.dubbo.registry.zookeeper.loadbalance;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.Adaptive;
import com.alibaba.dubbo.common.extension.SPI;

import java.util.List;

/**
 * 负载均衡算法处理器
 *
 */
@SPI("roundRobin")
public interface LoadBalanceHandler {

    /**
     * 负载均衡方法
     */
    @Adaptive("restLoadbalance")
    URL balance(List<URL> providerUrls, String serviceKey);
}
