/*
 * Runs when a future adapter is built. It captures the current action's token, starts a completion
 * segment, and stores both on the wrapped ResponseFuture. The future's callback later ends the
 * segment and expires the token once the response arrives.
 */
package com.alibaba.dubbo.rpc.protocol.dubbo;

import com.alibaba.dubbo.remoting.exchange.ResponseFuture;
import com.zenbevex.agent.plugin.dubbo20.CachedObject;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.Segment;
import com.tingyun.api.agent.Token;
import com.tingyun.api.agent.inspect.Inspect;

@Inspect
public class FutureAdapter {

    public FutureAdapter(ResponseFuture future){

        Token token = AgentProxy.getAgent().getAction(false).getToken();
        Segment segment = AgentProxy.getAgent().getAction(false).startSegment(
                "dubbo/response/complete",
                "org.apache.dubbo.rpc.protocol.dubbo.FutureAdapter",
                "complete"
        );

        future.cachedObject = new CachedObject(token, segment);
    }

}
