/*
 * Traces client-side proxy calls as Dubbo transactions named after the called method before
 * delegating to the original invoke.
 */
package com.alibaba.dubbo.rpc.proxy;

import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.bridge.TransactionNamePriority;

import java.lang.reflect.Method;

@Weave
public class InvokerInvocationHandler {

    @Trace(dispatcher = true)
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        AgentBridge.getAgent().getTransaction().convertToWebTransaction();
        // A sayHello method declared on com.example.DemoService yields
        // "com.example.DemoService/sayHello".
        String requestMethodName = method.getDeclaringClass().getName() + "/" + method.getName();
        AgentBridge.getAgent().getTransaction().setTransactionName(TransactionNamePriority.CUSTOM_HIGH, false,
                "Dubbo", requestMethodName);
        // The name is set before the call, so it is already in place while the original invocation
        // runs.
        return Weaver.callOriginal();
    }
}
