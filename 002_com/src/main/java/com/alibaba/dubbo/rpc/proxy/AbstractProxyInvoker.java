/*
 * Instruments provider-side invoker subclasses. invoke starts a dispatcher trace, and ProviderUtil
 * reads the incoming attachments and names the action from the interface and method. doInvoke is
 * excluded from the action trace. It renames the action at FROZEN priority from the target
 * object's class, then runs the original method.
 */
package com.alibaba.dubbo.rpc.proxy;

import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;
import com.zenbevex.agent.plugin.dubbo20.ProviderUtil;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.Trace;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;
import com.tingyun.api.agent.inspect.MatchType;

@Inspect(type = MatchType.BaseClass)
public abstract class AbstractProxyInvoker<T> {
    @Trace(dispatcher = true, actionType = "web")
    public Result invoke(Invocation invoc) throws RpcException {
        ProviderUtil.invoke(getInterface(), invoc);
        return Inspecter.callOriginal();
    }

    public abstract Class<T> getInterface();

    @Trace(excludeFromActionTrace = true)
    protected Object doInvoke(T proxy, String methodName, Class<?>[] types, Object[] arguments) throws Throwable {
        ProviderUtil.doInvoke(proxy,methodName,types,arguments);
        Object result =  Inspecter.callOriginal();
        AgentProxy.getAgent().getAction().getTransactionState().getResponseMetadata("dubbo");
        return result;
    }
}
