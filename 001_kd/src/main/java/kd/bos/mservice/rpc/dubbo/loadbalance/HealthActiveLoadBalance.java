package kd.bos.mservice.rpc.dubbo.loadbalance;

import com.alibaba.dubbo.rpc.cluster.loadbalance.LeastActiveLoadBalance;

/**
 * The "healthactive" load balance, the default of DubboRegistryConfigs: it picks among the providers
 * with the fewest in-flight calls, as leastactive does.
 */
public class HealthActiveLoadBalance extends LeastActiveLoadBalance {
}
