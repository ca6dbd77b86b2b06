package com.alibaba.dubbo.registry.zookeeper.loadbalance;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;
import com.alibaba.dubbo.common.utils.AtomicPositiveInteger;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Weighted round robin. On each pass a provider is returned only if its weight is at least the
 * current weight level, so heavier providers win on more passes.
 */
public class WeightLoadBalanceHandler implements LoadBalanceHandler {
    private static final Logger logger = LoggerFactory.getLogger(WeightLoadBalanceHandler.class);

    public static final String NAME = "weight";

    /**
     * 计数器 map
     */
    private final ConcurrentMap<String, AtomicPositiveInteger> sequences = new ConcurrentHashMap<String, AtomicPositiveInteger>();
    private final ConcurrentMap<String, AtomicPositiveInteger> weightSequences = new ConcurrentHashMap<String, AtomicPositiveInteger>();

    @Override
    public URL balance(List<URL> providerUrls, final String serviceKey) {
        if (providerUrls == null || providerUrls.size() == 0) {
            logger.error("no available provider");
            return null;
        }
        int size = providerUrls.size();
        // Starts at 1, so providers whose weights are all 0 are picked in turn.
        int maxWeight = 1;
        int minWeight = Integer.MAX_VALUE;
        // Weights come from the "weight" URL parameter, with 100 as the default. Only maxWeight
        // feeds the selection below.
        for (URL url : providerUrls) {
            // 目前权重 指定参数，没有默认100, value需要扩展
            int weight = url.getParameter("weight", Constants.DEFAULT_WEIGHT);
            maxWeight = Math.max(maxWeight, weight);// 取所有权重值中最大的
            minWeight = Math.min(minWeight, weight);// 取所有权重值中最小的
        }
        // Loops until some provider qualifies. A provider with maxWeight always qualifies, because
        // currentWeight stays below maxWeight and a level of 0 is only skipped when maxWeight > 1.
        while (true) {
            AtomicPositiveInteger sequence = sequences.get(serviceKey);
            if (sequence == null) {
                sequences.putIfAbsent(serviceKey, new AtomicPositiveInteger());
                sequence = sequences.get(serviceKey);
            }
            // 轮询索引
            int i = sequence.getAndIncrement() % size;

            AtomicPositiveInteger weightSequence = weightSequences.get(serviceKey);
            if (weightSequence == null) {
                weightSequences.putIfAbsent(serviceKey, new AtomicPositiveInteger());
                weightSequence = weightSequences.get(serviceKey);
            }
            // 权重索引
            int currentWeight = weightSequence.get() % maxWeight;
            // The weight level advances once per full pass, when the index wraps to 0. A level of
            // 0 skips that pick, unless maxWeight is 1 and every level is 0. Example: with weights
            // 100 and 50, both are chosen at levels 1..50, and only the first at levels 51..99.
            if (i == 0) {
                currentWeight = weightSequence.incrementAndGet() % maxWeight;
                if (currentWeight == 0 && maxWeight > 1) {
                    continue;
                }
            }
            URL url = providerUrls.get(i);
            int weight = url.getParameter("weight", Constants.DEFAULT_WEIGHT);
            if (weight >= currentWeight) {
                return url;
            }
        }
    }
}
