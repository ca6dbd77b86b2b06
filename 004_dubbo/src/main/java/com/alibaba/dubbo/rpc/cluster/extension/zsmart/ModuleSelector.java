/*
 * Routing contract: from candidate provider modules, choose one for a given consumer.
 */
package com.alibaba.dubbo.rpc.cluster.extension.zsmart;

import java.util.List;

/**
 * zsmart 路由接口
 *
 **/
public interface ModuleSelector {

    ModuleInfo route(List<ModuleInfo> providerList, ModuleInfo consumerModule, ConsumerInfo consumerInfo);
}
