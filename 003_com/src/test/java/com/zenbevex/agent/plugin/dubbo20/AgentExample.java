/*
 * Sends one call through MonitorFilter as a consumer, then feeds the attachments it left in
 * RpcContext back in as a provider call. It prints each result and the agent's record, and both
 * sides share the stub that returns "hello".
 */
package com.zenbevex.agent.plugin.dubbo20;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.monitor.support.MonitorFilter;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.alibaba.dubbo.rpc.RpcResult;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.inspect.Inspecter;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/** Plays the agent for one consumer and one provider call, then prints what the agent recorded. */
public class AgentExample {
    /**
     * The side value is appended for each call and chooses the consumer or provider branch of the
     * filter.
     */
    private static final String URL_TEXT = "dubbo://127.0.0.1:20880/com.alibaba.dubbo.rpc.service.EchoService?side=";

    public static void main(String[] args) {
        RpcInvocation call = new RpcInvocation("$echo", new Class<?>[] {Object.class}, new Object[] {"hello"});
        Inspecter.setOriginal(() -> new RpcResult("hello"));

        System.out.println("consumer got " + filter(URL_TEXT + "consumer", call));
        // The attachments, including the header the consumer wrote, are copied before the context
        // is removed and put back afterwards as if they had been received.
        Map<String, String> sent = new HashMap<String, String>(RpcContext.getContext().getAttachments());
        System.out.println("attachments sent " + sent);
        AgentProxy.getAgent().endAction();
        // Removing the context drops the consumer's URL and attachments, so the provider call
        // starts only from what was copied.
        RpcContext.removeContext();

        RpcContext.getContext().setAttachments(sent);
        System.out.println("provider returned " + filter(URL_TEXT + "provider", call));
        System.out.println("agent recorded:");
        for (String line : AgentProxy.getAgent().recorded) {
            System.out.println("  " + line);
        }
    }

    // Dubbo sets the context's URL before its filters run; the invoker has the same URL
    private static Object filter(String url, RpcInvocation call) {
        RpcContext.getContext().setUrl(URL.valueOf(url));
        // Every method of the proxy returns the context URL.
        Invoker<?> invoker = (Invoker<?>) Proxy.newProxyInstance(Invoker.class.getClassLoader(),
                new Class<?>[] {Invoker.class}, (p, m, a) -> RpcContext.getContext().getUrl());
        return new MonitorFilter().invoke(invoker, call).getValue();
    }
}
