package com.alibaba.dubbo.remoting.exchange.support;

import com.alibaba.dubbo.remoting.RemotingException;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.agent.proxy.TracedMethod;
import com.tingyun.api.agent.TingYun;
import com.tingyun.api.agent.Trace;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;

@Inspect
public class DefaultFuture {
    /**
     * Times the blocking wait for a response under the metric name Dubbo/DefaultFuture/received.
     */
    @Trace
    public Object get(int timeout) throws RemotingException {
        TracedMethod tm = getTracedMethod();
        tm.setMetricName(new String[]{"Dubbo","DefaultFuture","received"});
        Object result = null;
        try {
            result = Inspecter.callOriginal();
        } catch (Exception e) {
            TingYun.noticeError(e);
            // Any exception is reported and then rethrown with its own type, so callers still see
            // the timeout, transport failure or other error.
            if(e instanceof RemotingException)
                throw (RemotingException)e;
            throw e;
        }
        return result;
    }

    /**
     * Resolves the traced method of the current action. The cast assumes the agent returns a
     * TracedMethod.
     */
    private static TracedMethod getTracedMethod() {
        return (TracedMethod) AgentProxy.getAgent().getAction().getTracedMethod();
    }
}
