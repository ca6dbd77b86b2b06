/*
 * Tests ChannelWrappedInvoker under the agent. Each doInvoke records an "external" entry for the
 * channel's remote address and writes an outbound header into that invocation's attachments, both
 * naming the traced method current at the call. It also checks that getUrl yields what the stub
 * supplies and that a FutureAdapter leaves a segment and a token on the wrapped future.
 */
package com.alibaba.dubbo.rpc.protocol.dubbo;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.remoting.Channel;
import com.alibaba.dubbo.remoting.exchange.ResponseFuture;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.tingyun.agent.proxy.Agent;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.inspect.Inspecter;
import org.junit.Before;
import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.lang.reflect.Proxy;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

public class ChannelWrappedInvokerTest {
    private final Agent agent = AgentProxy.getAgent();
    private final URL url = URL.valueOf("dubbo://h:1/Demo");

    @Before
    public void reset() {
        agent.recorded.clear();
        agent.endAction();
        Inspecter.setOriginal(null);
    }

    private ChannelWrappedInvoker<Runnable> invoker(InetAddress remote) {
        // The handler returns the same socket address, remote on port 20881, for every Channel
        // method, so any address the invoker asks the channel for is this one.
        Channel channel = (Channel) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Channel.class}, (p, m, args) -> new InetSocketAddress(remote, 20881));
        return new ChannelWrappedInvoker<Runnable>(Runnable.class, channel, url, "k");
    }

    @Test
    public void everyCallReportsAndCarriesItsOwnHeaders() throws Throwable {
        byte[] ip = {127, 0, 0, 1};
        ChannelWrappedInvoker<Runnable> invoker = invoker(InetAddress.getByAddress("peer", ip));
        RpcInvocation first = new RpcInvocation("run", null, null);
        RpcInvocation later = new RpcInvocation("run", null, null);
        invoker.doInvoke(first);
        String a = agent.getTracedMethod().toString();
        // Ending the action makes the second call run under a new traced method, b, which stays
        // current for the rest of the test.
        agent.endAction();
        invoker.doInvoke(later);
        String b = agent.getTracedMethod().toString();
        invoker.destroy();
        invoker(InetAddress.getByAddress(ip)).doInvoke(new RpcInvocation("run", null, null));
        String external = " Dubbo dubbo 127.0.0.1:20881 /Demo run";
        assertEquals(asList("external " + a + external, "outboundHeaders " + a + " TingyunID=" + a,
                "external " + b + external, "outboundHeaders " + b + " TingyunID=" + b,
                "external " + b + external, "outboundHeaders " + b + " TingyunID=" + b), agent.recorded);
        assertEquals(a, first.getAttachment("TingyunID"));
        assertEquals(b, later.getAttachment("TingyunID"));
        Inspecter.setOriginal(() -> url);
        assertSame(url, invoker.getUrl());
    }

    @Test
    public void futureAdapterKeepsTokenAndSegment() {
        String a = agent.getAction().toString();
        ResponseFuture future = new ResponseFuture();
        new FutureAdapter(future);
        // Constructing the adapter fills cachedObject. Ending the segment and expiring the token
        // record their entries, and the token names the action that was current before the adapter
        // was made.
        future.cachedObject.segment.end();
        future.cachedObject.token.expire();
        assertEquals(asList("segmentEnded dubbo/response/complete", "tokenExpired " + a), agent.recorded);
    }
}
