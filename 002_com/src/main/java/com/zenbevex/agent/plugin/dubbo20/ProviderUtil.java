/*
 * Names and describes the provider-side action for an incoming Dubbo call. invoke acts only on a
 * DecodeableRpcInvocation. Its attachments become the web request and inbound headers, and the
 * action is named interface/method at FRAMEWORK priority. Any exception there is logged, not
 * thrown. doInvoke asks the agent to instrument the target method, then renames the action from
 * the target object's class at FROZEN priority.
 */
package com.zenbevex.agent.plugin.dubbo20;

import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.protocol.dubbo.DecodeableRpcInvocation;
import com.alibaba.dubbo.rpc.support.RpcUtils;
import com.tingyun.agent.proxy.ActionNamePriority;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.agent.proxy.reflect.Invoker;

import java.util.Map;

public class ProviderUtil {
    public static void invoke(Class<?> inter, Invocation invoc) throws RpcException{
        try {
            StringBuilder actionName = new StringBuilder();
            if (invoc instanceof DecodeableRpcInvocation) {
                DecodeableRpcInvocation invocation = (DecodeableRpcInvocation) invoc;
                Map<String, String> attachments = invocation.getAttachments();
                String methodName = RpcUtils.getMethodName(invocation);
                // Without attachments, the request and inbound headers are skipped, but the action
                // is still named.
                if (attachments != null) {
                    AgentProxy.getAgent().getAction().setWebRequest(new RequestWrapper(attachments,methodName));
                    AgentProxy.getAgent().getAction().provideHeaders(new InboundWrapper(attachments));
                }
                actionName.append(inter.getName()).append("/").append(methodName);
                AgentProxy.getAgent().getAction().setActionName(ActionNamePriority.FRAMEWORK,false,"DubboProvider",new String[]{actionName.toString()});
            }

        }catch (Exception e){
            AgentProxy.getAgent().getLogger().info("Provider invoke exception",e);
        }
    }

    public static void doInvoke(Object proxy, String methodName, Class<?>[] types, Object[] arguments) throws Throwable {
        try {
            // A failure to find or instrument the method is swallowed, so naming and the call
            // itself still go ahead.
            AgentProxy.instrumentation.instrument(Invoker.getAccessibleMethodByName(proxy,methodName),"DubboProvider");
        }catch (Exception e){
            //exception when register target method
        }
        StringBuilder actionName = new StringBuilder();
        // Example: proxy class com.foo.DemoServiceImpl and method sayHello give
        // com.foo.DemoServiceImpl/sayHello.
        actionName.append(proxy.getClass().getName()).append("/").append(methodName);
        AgentProxy.getAgent().getAction().setActionName(ActionNamePriority.FROZEN,false,"DubboProvider",new String[]{actionName.toString()});
    }
}
