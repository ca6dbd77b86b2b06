/*
 * Tests the agent's hooks in MonitorFilter and AbstractProxyInvoker, where the header travels in
 * RpcContext and invocation attachments. The filter takes the side from the context URL: consumer
 * calls record an "external" entry and write the header into the context, and provider calls read
 * it back and name the action. For rest URLs the header is Base64-encoded when sent and decoded
 * when received. Each test clears the record, ends the action, removes the context and stubs calls
 * to return "done".
 */
package com.alibaba.dubbo.rpc.proxy;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.monitor.support.MonitorFilter;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.alibaba.dubbo.rpc.RpcResult;
import com.tingyun.agent.proxy.Agent;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.HeaderType;
import com.tingyun.api.agent.inspect.Inspecter;
import com.zenbevex.agent.plugin.dubbo20.DubboRequest;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

public class PluginTest {
    private final Agent agent = AgentProxy.getAgent();
    /**
     * JUnit makes a new test instance for each test method, so every test starts with a fresh
     * invocation.
     */
    private final RpcInvocation call = new RpcInvocation("run", null, null);

    @Before
    public void reset() {
        agent.recorded.clear();
        agent.endAction();
        RpcContext.removeContext();
        Inspecter.setOriginal(() -> new RpcResult("done"));
    }

    // as Dubbo sets the context's URL before its filters run
    private Object filter(String url) {
        RpcContext.getContext().setUrl(url == null ? null : URL.valueOf(url));
        Invoker<?> invoker = (Invoker<?>) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Invoker.class}, (p, m, a) -> RpcContext.getContext().getUrl());
        return new MonitorFilter().invoke(invoker, call).getValue();
    }

    private static AbstractProxyInvoker<Runnable> provider(String url) {
        return new AbstractProxyInvoker<Runnable>() {
            public URL getUrl() {
                // The URL is parsed again on every call, from the string captured when the invoker
                // was created.
                return URL.valueOf(url);
            }

            public Class<Runnable> getInterface() {
                return Runnable.class;
            }
        };
    }

    @Test
    public void monitorFilterConsumerSide() {
        assertEquals("done", filter("dubbo://h:1/Demo?side=consumer"));
        String a = agent.getTracedMethod().toString();
        assertEquals(asList("external " + a + " Dubbo dubbo h:1 /Demo run", "outboundHeaders " + a + " TingyunID=" + a),
                agent.recorded);
        // After the call, the header can be read from the context's attachments.
        assertEquals(a, RpcContext.getContext().getAttachment("TingyunID"));
    }

    @Test
    public void monitorFilterProviderSide() {
        RpcContext.getContext().setAttachment("TingyunID", "a0");
        assertEquals("done", filter("dubbo://h:1/Demo?side=provider"));
        // with no URL the agent's part fails, is logged, and the call still runs
        assertEquals("done", filter(null));
        // The provider entries name the web request and action from the URL path and method,
        // "Demo/run". The header is read from the context attachment set above.
        assertEquals(asList("webRequest Demo/run", "providedHeaders TingyunID=a0",
                "actionName FRAMEWORK DubboProvider Demo/run"), agent.recorded);
    }

    @Test
    public void proxyInvokerInvokeAndDoInvoke() throws Throwable {
        call.setAttachment("TingyunID", "a0");
        AbstractProxyInvoker<Runnable> provider = provider("dubbo://h:1/Demo");
        assertEquals("done", provider.invoke(call).getValue());
        assertEquals("done", ((RpcResult) provider.doInvoke(new Thread(), "run", null, null)).getValue());
        // Unlike the filter path, these names come from the interface and method,
        // "java.lang.Runnable.run/run", not from the URL path.
        assertEquals(asList("webRequest java.lang.Runnable.run/run", "providedHeaders TingyunID=a0",
                "actionName FRAMEWORK DubboProvider java.lang.Runnable.run/run",
                "instrumented java.lang.Thread.run DubboProvider"), agent.recorded);
    }

    @Test
    public void proxyInvokerBranches() throws Throwable {
        RpcInvocation bare = new RpcInvocation(); // null attachments
        bare.setMethodName("run");
        AbstractProxyInvoker<Runnable> provider = provider("dubbo://h:1/Demo");
        provider.invoke(bare);
        // a method that is not found is not instrumented, and the original still runs
        assertEquals("done", ((RpcResult) provider.doInvoke(new Thread(), "missing", null, null)).getValue());
        // The null attachments yield only the action name, with no web request or header entry.
        assertEquals(asList("actionName FRAMEWORK DubboProvider java.lang.Runnable.run/run"), agent.recorded);
    }

    @Test
    public void restProtocolCarriesHeadersAsBase64() {
        filter("rest://h:1/Demo?side=consumer");
        String a = agent.getTracedMethod().toString();
        String sent = RpcContext.getContext().getAttachment("TingyunID");
        // The traced method's text is sent as the Base64 encoding of its default-charset bytes.
        assertEquals(Base64.getEncoder().encodeToString(a.getBytes()), sent);
        call.setAttachments(RpcContext.getContext().getAttachments());
        agent.endAction();
        agent.recorded.clear();
        provider("rest://h:1/Demo").invoke(call);
        // Entry 1 follows the web request entry, and it shows the provider decoded the rest header
        // back to the plain text a.
        assertEquals("providedHeaders TingyunID=" + a, agent.recorded.get(1));
    }

    @Test
    public void requestLeavesOutRoutingKeys() {
        Map<String, String> attachments = new HashMap<String, String>();
        for (String key : asList("path", "dubbo", "interface", "version", "TingyunID", "k")) {
            attachments.put(key, "v");
        }
        DubboRequest request = new DubboRequest(URL.valueOf("rest://h:1/p"), attachments, "run");
        assertEquals(asList("k"), Collections.list(request.getParameterNames()));
        assertEquals(Collections.singleton("k"), request.getParameterMap().keySet());
        // A rest URL makes the request report the BASE64 header type. The routing keys and
        // TingyunID drop out of both the parameter names and the parameter map.
        assertEquals(HeaderType.BASE64, request.getHeaderType());
    }
}
