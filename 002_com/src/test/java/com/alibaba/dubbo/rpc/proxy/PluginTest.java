/*
 * Tests the agent's hooks on Dubbo's consumer invoker, provider proxy invoker, DefaultFuture.get
 * and ChannelHandler.caught by comparing the agent's record list entry by entry. The stub set in
 * reset makes each instrumented call return an RpcResult of "done" unless a test installs a
 * throwing one. Consumer calls write the outbound header into the invocation's attachments, and
 * provider calls read it back from there. Dynamic proxies stand in for Dubbo interfaces whose
 * methods are not reached.
 */
package com.alibaba.dubbo.rpc.proxy;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.remoting.Channel;
import com.alibaba.dubbo.remoting.ChannelHandler;
import com.alibaba.dubbo.remoting.RemotingException;
import com.alibaba.dubbo.remoting.exchange.Request;
import com.alibaba.dubbo.remoting.exchange.support.DefaultFuture;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.alibaba.dubbo.rpc.RpcResult;
import com.alibaba.dubbo.rpc.protocol.AbstractInvoker;
import com.alibaba.dubbo.rpc.protocol.dubbo.DecodeableRpcInvocation;
import com.tingyun.agent.proxy.Agent;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.inspect.Inspecter;
import com.zenbevex.agent.plugin.dubbo20.ConsumerRequestWrapper;
import com.zenbevex.agent.plugin.dubbo20.RequestWrapper;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

public class PluginTest {
    private final Agent agent = AgentProxy.getAgent();
    /**
     * Only getInterface is overridden, and the action names below take java.lang.Runnable from it.
     */
    private final AbstractProxyInvoker<Runnable> provider = new AbstractProxyInvoker<Runnable>() {
        public Class<Runnable> getInterface() {
            return Runnable.class;
        }
    };

    @Before
    public void reset() {
        agent.recorded.clear();
        agent.endAction();
        Inspecter.setOriginal(() -> new RpcResult("done"));
    }

    private static AbstractInvoker<Runnable> consumer(URL url) {
        return new AbstractInvoker<Runnable>() {
            public URL getUrl() {
                return url;
            }

            public Class<Runnable> getInterface() {
                return Runnable.class;
            }
        };
    }

    // a Dubbo interface whose methods the code under test does not call
    private static <T> T none(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> null));
    }

    /**
     * An empty input stream and a proxy channel build the decoded invocation without reading
     * bytes. Only the method name is set, so its attachments are null until a test adds some.
     */
    private static DecodeableRpcInvocation decoded() {
        DecodeableRpcInvocation inv = new DecodeableRpcInvocation(none(Channel.class), new Request(),
                new ByteArrayInputStream(new byte[0]), (byte) 2);
        inv.setMethodName("run");
        return inv;
    }

    @Test
    public void consumerInvoke() {
        RpcInvocation inv = new RpcInvocation();
        inv.setMethodName("run");
        assertEquals("done", consumer(URL.valueOf("dubbo://h:1/Demo")).invoke(inv).getValue());
        String a = agent.getTracedMethod().toString();
        // On the consumer side the web request is named path/method, "Demo/run". The header value
        // is the traced method's text, and the action name joins interface and method under
        // FRAMEWORK_LOW.
        assertEquals(asList("webRequest Demo/run", "outboundHeaders " + a + " TingyunID=" + a,
                "actionName FRAMEWORK_LOW DubboConsume java.lang.Runnable/run"), agent.recorded);
        // The same value is written into the invocation's attachments under TingyunID, where the
        // provider side reads it.
        assertEquals(a, inv.getAttachment("TingyunID"));
        // an invocation that is no RpcInvocation is passed on untouched
        agent.recorded.clear();
        assertEquals("done", consumer(null).invoke(none(Invocation.class)).getValue());
        assertEquals(asList(), agent.recorded);
    }

    @Test
    public void providerInvokeAndDoInvoke() throws Throwable {
        DecodeableRpcInvocation inv = decoded();
        inv.setAttachment("path", "Demo");
        inv.setAttachment("TingyunID", "a0");
        assertEquals("done", provider.invoke(inv).getValue());
        assertEquals("done", ((RpcResult) provider.doInvoke(new Thread(), "run", null, null)).getValue());
        // On the provider side the path attachment gives "Demo.run" with a dot, and the header
        // comes from the TingyunID attachment. doInvoke on a Thread records an instrumented
        // Thread.run and a FROZEN action name built from the target's class.
        assertEquals(asList("webRequest Demo.run", "providedHeaders TingyunID=a0",
                "actionName FRAMEWORK DubboProvider java.lang.Runnable/run",
                "instrumented java.lang.Thread.run DubboProvider",
                "actionName FROZEN DubboProvider java.lang.Thread/run"), agent.recorded);
    }

    @Test
    public void providerBranches() throws Throwable {
        provider.invoke(decoded()); // null attachments
        provider.invoke(new RpcInvocation("run", null, null));
        provider.doInvoke(new Thread(), "missing", null, null);
        // Three calls leave two entries. The invoke calls produce one FRAMEWORK action name with
        // no web request or header entry, and the missing method produces a FROZEN name with no
        // instrumented entry.
        assertEquals(asList("actionName FRAMEWORK DubboProvider java.lang.Runnable/run",
                "actionName FROZEN DubboProvider java.lang.Thread/missing"), agent.recorded);
    }

    @Test
    public void parameterNamesLeaveOutRoutingKeys() {
        Map<String, String> attachments = new HashMap<String, String>();
        for (String key : asList("path", "dubbo", "interface", "version", "TingyunID", "k")) {
            attachments.put(key, "v");
        }
        // Of six attachments only k survives: path, dubbo, interface, version and TingyunID are
        // left out of the parameter names.
        assertEquals(asList("k"), Collections.list(new RequestWrapper(attachments, "run").getParameterNames()));
        URL url = URL.valueOf("dubbo://h:1/p?side=s&dubbo=2&methods=m&pid=1&interface=p&revision=1&application=a"
                + "&timestamp=1&TingyunID=x&k=v");
        // The consumer wrapper reads the URL's parameters and likewise drops side, dubbo, methods,
        // pid, interface, revision, application, timestamp and TingyunID.
        assertEquals(asList("k"), Collections.list(new ConsumerRequestWrapper(url, "run").getParameterNames()));
    }

    @Test
    public void defaultFutureGet() throws Exception {
        assertEquals("done", ((RpcResult) new DefaultFuture().get(10)).getValue());
        RemotingException timeout = new RemotingException((Channel) null, "timeout");
        Inspecter.setOriginal(() -> {
            throw timeout;
        });
        try {
            new DefaultFuture().get(10);
            fail();
        } catch (RemotingException e) {
            assertSame(timeout, e);
        }
        IllegalStateException broken = new IllegalStateException("broken");
        Inspecter.setOriginal(() -> {
            throw broken;
        });
        try {
            new DefaultFuture().get(10);
            fail();
        } catch (IllegalStateException e) {
            assertSame(broken, e);
        }
        String metric = "metricName " + agent.getTracedMethod() + " Dubbo/DefaultFuture/received";
        // Every get first records a metric for the traced method. A failure then adds an error
        // entry, for a RemotingException as well as an unchecked error, and the same exception is
        // rethrown.
        assertEquals(asList(metric, metric, "error " + timeout, metric, "error " + broken), agent.recorded);
    }

    @Test
    public void channelHandlerCaught() throws Exception {
        IllegalStateException error = new IllegalStateException("broken");
        new ChannelHandler().caught(null, error);
        assertEquals(asList("error " + error), agent.recorded);
    }
}
