/*
 * Tests the agent's hook on NettyChannel.send. For a consumer-side URL it records an "external"
 * entry naming the traced method, protocol, host:port, service path and method name. A null URL or
 * a URL for another side leaves the record empty. An unchecked error from the stubbed call is
 * recorded and rethrown. Each test starts with an empty record, no open action and a null stub,
 * and the anonymous channel overrides getUrl so each case picks its URL without a connection.
 */
package com.alibaba.dubbo.remoting.transport.netty;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.remoting.exchange.Request;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.tingyun.agent.proxy.Agent;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.inspect.Inspecter;
import com.zenbevex.agent.plugin.dubbo20.ConsumerUtil;
import com.zenbevex.agent.plugin.dubbo20.TingYunInvocation;
import org.junit.Before;
import org.junit.Test;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

public class NettyChannelTest {
    private final Agent agent = AgentProxy.getAgent();
    private final URL url = URL.valueOf("dubbo://h:1/Demo?side=consumer&methods=run");

    @Before
    public void reset() {
        // Ending the action and dropping the stub keep one test's traced method and throwing stub
        // from leaking into the next.
        agent.recorded.clear();
        agent.endAction();
        Inspecter.setOriginal(null);
    }

    private static NettyChannel channel(URL url) {
        return new NettyChannel() {
            public URL getUrl() {
                return url;
            }
        };
    }

    @Test
    public void sendReportsExternalCall() throws Exception {
        TingYunInvocation inv = new TingYunInvocation(new RpcInvocation("stop", null, null));
        ConsumerUtil.invoke(Runnable.class, url, inv);
        String kept = agent.getTracedMethod().toString();
        agent.endAction();
        Request request = new Request();
        request.setData(inv);
        // This first send reports the traced method kept from ConsumerUtil.invoke, even though
        // that action has already ended.
        channel(url).send(request, false);
        // the kept entry is gone after the first send: the current traced method takes the next
        channel(url).send(request, false);
        channel(url).send("no invocation", false);
        String current = agent.getTracedMethod().toString();
        // The first three entries come from the steps before the sends and are skipped. The plain
        // string carries no invocation, so its method name comes from the URL's methods parameter,
        // run, rather than stop.
        assertEquals(asList("external " + kept + " Dubbo dubbo h:1 Demo stop",
                "external " + current + " Dubbo dubbo h:1 Demo stop",
                "external " + current + " Dubbo dubbo h:1 Demo run"),
                agent.recorded.subList(3, 6));
    }

    @Test
    public void sendIgnoresNullUrlAndOtherSides() throws Exception {
        channel(null).send("m", false);
        channel(URL.valueOf("dubbo://h:1/Demo?side=provider")).send("m", false);
        assertEquals(asList(), agent.recorded);
    }

    @Test
    public void sendRethrowsAnUncheckedError() throws Exception {
        IllegalStateException closed = new IllegalStateException("closed");
        Inspecter.setOriginal(() -> {
            throw closed;
        });
        try {
            // A null URL records nothing in sendIgnoresNullUrlAndOtherSides, but the error from
            // the stubbed call is still recorded here.
            channel(null).send("m", false);
            fail();
        } catch (IllegalStateException e) {
            assertSame(closed, e);
        }
        assertEquals(asList("error " + closed), agent.recorded);
    }
}
