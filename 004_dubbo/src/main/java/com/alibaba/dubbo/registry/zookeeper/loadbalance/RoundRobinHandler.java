/*
 * Returns one provider URL per call by cycling through the list in order. Each service key keeps
 * its own counter, so different services rotate on their own.
 */
package com.alibaba.dubbo.registry.zookeeper.loadbalance;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;
import com.alibaba.dubbo.common.utils.AtomicPositiveInteger;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 轮询算法实现类
 *
 */
public class RoundRobinHandler implements LoadBalanceHandler {
    private static final Logger logger = LoggerFactory.getLogger(RoundRobinHandler.class);

    public static final String NAME = "roundRobin";
    /**
     * 计数器 map
     */
    private final ConcurrentMap<String, AtomicPositiveInteger> sequences = new ConcurrentHashMap<String, AtomicPositiveInteger>();

    @Override
    public URL balance(List<URL> providerUrls, final String serviceKey){
        if (providerUrls == null || providerUrls.size() == 0) {
            logger.error("no available provider");
            return null;
        }

        // 轮询选择
        AtomicPositiveInteger sequence = sequences.get(serviceKey);
        // Two threads may both see null here. putIfAbsent keeps only the first counter, and the
        // second read makes both threads use that one.
        if (sequence == null) {
            sequences.putIfAbsent(serviceKey, new AtomicPositiveInteger());
            sequence = sequences.get(serviceKey);
        }

        int length = providerUrls.size(); // 总个数
        // With 3 providers, counter values 0, 1, 2, 3 pick indexes 0, 1, 2, 0. If the list size
        // changes between calls, the rotation moves to a different point.
        return providerUrls.get(sequence.getAndIncrement() % length);
    }
}
