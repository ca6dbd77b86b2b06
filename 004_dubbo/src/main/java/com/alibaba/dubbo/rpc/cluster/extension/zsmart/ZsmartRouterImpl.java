/*
 * Narrows the invokers to those whose provider URL matches a module name and version picked by a
 * pluggable ModuleSelector. It first collects the distinct module/version pairs from the provider
 * URLs. It then builds the consumer's details from the input URL's module, version, group and
 * interface parameters, and asks the selector for a target. It returns the invokers of every
 * provider URL that matches the target. With no selector set, the invokers pass through unchanged.
 */
package com.alibaba.dubbo.rpc.cluster.extension.zsmart;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * zsmart 版本化路由实现
 *
 **/
public class ZsmartRouterImpl implements ZsmartRouter {
    /**
     * 服务选择器，整体路由规则选择逻辑在 moduleSelector 实现
     */
    private ModuleSelector moduleSelector;

    public ModuleSelector getModuleSelector() {
        return moduleSelector;
    }

    public void setModuleSelector(ModuleSelector moduleSelector) {
        this.moduleSelector = moduleSelector;
    }

    @Override
    public <T> List<Invoker<T>> preRoute(List<Invoker<T>> invokers, Map<URL, Invoker<T>> originUrlInvokerMap,
                                         URL inputUrl) {
        if (moduleSelector == null) {
            //moduleSelector路由实现类没有实例化的时候返回原始的invokers列表
            return invokers;
        }

        List<Invoker<T>> result = new ArrayList<Invoker<T>>();
        // Removes duplicates through ModuleInfo's equals and hashCode, so each module/version pair
        // reaches the selector once, in first-seen order.
        Set<ModuleInfo> cacheSet = new HashSet<ModuleInfo>();
        List<ModuleInfo> providerModuleInfoList = new ArrayList<ModuleInfo>();
        String consumerModuleName = inputUrl.getParameter("module");
        String consumerModuleVersion = inputUrl.getParameter("module.version");
        ModuleInfo consumerModuleInfo = new ModuleInfo(consumerModuleName, consumerModuleVersion);

        Set<URL> providerUrlSet = originUrlInvokerMap.keySet();
        for (URL providerUrl : providerUrlSet) {
            String moduleName = providerUrl.getParameter("module");
            String version = providerUrl.getParameter("module.version");
            ModuleInfo module = new ModuleInfo(moduleName, version);
            if (!cacheSet.contains(module)) {
                cacheSet.add(module);
                providerModuleInfoList.add(module);
            }
        }

        // consumer info
        String consumerGroup = inputUrl.getParameter("group");
        String consumerInterface = inputUrl.getParameter("interface");
        ConsumerInfo consumerInfo = new ConsumerInfo(consumerGroup, null, consumerInterface);

        // set selected ModuleInfo
        ModuleInfo targetModuleInfo = moduleSelector.route(providerModuleInfoList, consumerModuleInfo, consumerInfo);
        String targetModuleName = targetModuleInfo.getModuleName();
        String targetVersion = targetModuleInfo.getVersion();
        for (URL url : providerUrlSet) {
            // A null or empty target name or version matches anything. For example, a target name
            // "billing" with a null version keeps every "billing" provider, whatever its
            // module.version.
            if ((targetModuleName == null || targetModuleName.equals("") || targetModuleName.equals(
                    url.getParameter("module"))) && (targetVersion == null || targetVersion.equals("") || targetVersion
                    .equals(url.getParameter("module.version")))) {
                // Invokers come from originUrlInvokerMap, so the invokers argument only matters
                // when no selector is set.
                result.add(originUrlInvokerMap.get(url));
            }
        }
        // No match raises an RpcException instead of returning an empty list.
        if (result.size() == 0) {
            throw new RpcException(
                    "Zsmart Version Routing Error : Can not find provider of moduleName:[" + targetModuleName +
                            "] version:[" +
                            targetVersion + "].  " + "Consumer moduleName:[" + consumerModuleName + "] version:[" +
                            consumerModuleVersion +
                            "] interface:[" + consumerInterface + "].");
        }
        return result;
    }
}
