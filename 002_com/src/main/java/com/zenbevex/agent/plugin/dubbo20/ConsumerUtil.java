/*
 * Prepares the agent's action for an outgoing Dubbo call. It sets a ConsumerRequestWrapper as the
 * web request and opens the invocation's attachments as outbound headers. It stores the traced
 * method under a TingYunInvocation for NettyChannelUtil, then names the action interface/method.
 */
package com.zenbevex.agent.plugin.dubbo20;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.alibaba.dubbo.rpc.support.RpcUtils;
import com.tingyun.agent.proxy.ActionNamePriority;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.agent.proxy.TracedMethod;

import java.util.HashMap;

public class ConsumerUtil {
    public static void invoke(Class<?> interf, URL url, Invocation invocation) throws RpcException{
        AgentProxy.getAgent().getAction().setWebRequest(new ConsumerRequestWrapper(url,RpcUtils.getMethodName(invocation)));
        // The cast throws ClassCastException for any other Invocation type; AbstractInvoker calls
        // this only with a TingYunInvocation.
        RpcInvocation rpcInvocation = (RpcInvocation)invocation;
        rpcInvocation.addAttachments(new HashMap<String, String>());
        TracedMethod tracedMethod = AgentProxy.getAgent().getTracedMethod();
        tracedMethod.addOutRequestHeaders(new OutboundWrapper(invocation.getAttachments()));
        if(invocation instanceof TingYunInvocation){
            TingYunInvocationExt.put((TingYunInvocation)invocation,tracedMethod);
        }
        StringBuilder actionName = new StringBuilder();
        actionName.append(interf.getName()).append("/").append(RpcUtils.getMethodName(invocation));
        // FRAMEWORK_LOW priority lets a later, higher-priority name, such as the provider's,
        // replace this one.
        AgentProxy.getAgent().getAction().setActionName(ActionNamePriority.FRAMEWORK_LOW,true,"DubboConsume",new String[]{actionName.toString()});
    }
}
