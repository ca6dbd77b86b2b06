/*
 * Runs the instrumented consumer and provider paths one after the other in a single process and
 * prints what they hand each other. The consumer invoke writes its header into the call's
 * attachments. Those attachments, plus a path taken from the URL, become the provider's received
 * invocation, so the provider reads the header the consumer wrote.
 */
package com.zenbevex.agent.plugin.dubbo20;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.remoting.Channel;
import com.alibaba.dubbo.remoting.exchange.Request;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.alibaba.dubbo.rpc.RpcResult;
import com.alibaba.dubbo.rpc.protocol.AbstractInvoker;
import com.alibaba.dubbo.rpc.protocol.dubbo.DecodeableRpcInvocation;
import com.alibaba.dubbo.rpc.proxy.AbstractProxyInvoker;
import com.alibaba.dubbo.rpc.service.EchoService;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.inspect.Inspecter;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;

/** Plays the agent for one consumer and one provider call, then prints what the agent recorded. */
public class AgentExample {
    public static void main(String[] args) {
        URL url = URL.valueOf("dubbo://127.0.0.1:20880/com.alibaba.dubbo.rpc.service.EchoService?side=consumer");
        RpcInvocation call = new RpcInvocation("$echo", new Class<?>[] {Object.class}, new Object[] {"hello"});
        // The consumer call and the provider call both return this result instead of reaching a
        // server.
        Inspecter.setOriginal(() -> new RpcResult("hello"));
        Object reply = new AbstractInvoker<EchoService>() {
            public URL getUrl() {
                return url;
            }

            public Class<EchoService> getInterface() {
                return EchoService.class;
            }
        }.invoke(call).getValue();
        System.out.println("consumer got " + reply + ", attachments " + call.getAttachments());
        // Ending the consumer's action first lets the provider call open its own.
        AgentProxy.getAgent().endAction();

        Channel channel = (Channel) Proxy.newProxyInstance(Channel.class.getClassLoader(),
                new Class<?>[] {Channel.class}, (p, m, a) -> null);
        // The empty stream and the proxy channel, which answers every method with null, build a
        // received invocation without real bytes.
        DecodeableRpcInvocation received = new DecodeableRpcInvocation(channel, new Request(),
                new ByteArrayInputStream(new byte[0]), (byte) 2);
        received.setMethodName("$echo");
        received.setAttachments(call.getAttachments());
        // The provider names its web request from this path attachment, here the EchoService
        // interface name.
        received.setAttachment("path", url.getPath());
        Object served = new AbstractProxyInvoker<EchoService>() {
            public Class<EchoService> getInterface() {
                return EchoService.class;
            }
        }.invoke(received).getValue();
        System.out.println("provider returned " + served);
        System.out.println("agent recorded:");
        for (String line : AgentProxy.getAgent().recorded) {
            System.out.println("  " + line);
        }
    }
}
