/*
 * Instruments invoke on invoker subclasses as a consumer-side dispatcher trace. Before the
 * original call runs, an RpcInvocation is replaced by a TingYunInvocation wrapper. ConsumerUtil
 * then records the request, names the action and attaches outbound headers.
 */
package com.alibaba.dubbo.rpc.protocol;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.zenbevex.agent.plugin.dubbo20.ConsumerUtil;
import com.zenbevex.agent.plugin.dubbo20.TingYunInvocation;
import com.tingyun.api.agent.Trace;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;
import com.tingyun.api.agent.inspect.MatchType;

@Inspect(type = MatchType.BaseClass)
public abstract class AbstractInvoker<T> {
    @Trace(dispatcher = true, actionType = "web")
    public Result invoke(Invocation invocation) throws RpcException {
        // An invocation that is not an RpcInvocation goes straight to the original call, and no
        // consumer request is recorded for it.
        if(invocation instanceof RpcInvocation){
            invocation = new TingYunInvocation((RpcInvocation)invocation);
            ConsumerUtil.invoke(getInterface(), getUrl(), invocation);
        }
        return Inspecter.callOriginal();
    }

    public abstract URL getUrl();

    public abstract Class<T> getInterface();

}
