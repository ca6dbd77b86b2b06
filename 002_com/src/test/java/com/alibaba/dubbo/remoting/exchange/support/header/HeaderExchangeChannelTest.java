/*
 * Checks that HeaderExchangeChannel.request returns the very future the stubbed call yields. It
 * also checks that an unchecked error thrown by that call reaches the caller unchanged, after the
 * agent records it as "error" followed by the exception text.
 */
package com.alibaba.dubbo.remoting.exchange.support.header;

import com.alibaba.dubbo.remoting.exchange.ResponseFuture;
import com.alibaba.dubbo.remoting.exchange.support.SimpleFuture;
import com.tingyun.agent.proxy.Agent;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.inspect.Inspecter;
import org.junit.Test;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

public class HeaderExchangeChannelTest {
    @Test
    public void requestPassesFutureOnAndNoticesErrors() throws Exception {
        Agent agent = AgentProxy.getAgent();
        // The agent comes from AgentProxy.getAgent and its record list outlives a single test, so
        // it is cleared before the final comparison.
        agent.recorded.clear();
        ResponseFuture future = new SimpleFuture("reply");
        Inspecter.setOriginal(() -> future);
        assertSame(future, new HeaderExchangeChannel().request("req", 10));
        IllegalStateException closed = new IllegalStateException("closed");
        Inspecter.setOriginal(() -> {
            throw closed;
        });
        // an error other than a RemotingException is noticed and rethrown
        try {
            new HeaderExchangeChannel().request("req", 10);
            fail();
        } catch (IllegalStateException e) {
            assertSame(closed, e);
        }
        // The successful request added no entry, so the failing one accounts for the whole list.
        assertEquals(asList("error " + closed), agent.recorded);
    }
}
