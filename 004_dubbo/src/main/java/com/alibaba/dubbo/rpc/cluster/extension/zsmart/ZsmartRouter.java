package com.alibaba.dubbo.rpc.cluster.extension.zsmart;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.SPI;
import com.alibaba.dubbo.rpc.Invoker;

import java.util.List;
import java.util.Map;

/**
 * zsmart 版本化路由实现
 *
 **/
@SPI
public interface ZsmartRouter {

    <T> List<Invoker<T>> preRoute(List<Invoker<T>> invokers, Map<URL, Invoker<T>> originUrlInvokerMap, URL inputUrl);
}
