/*
 * Wraps the original request method in a trace, so both sending a request and getting back its
 * response future are timed. The original is run through Inspecter.callOriginal, and its future is
 * returned unchanged.
 */
package com.alibaba.dubbo.remoting.exchange.support.header;

import com.alibaba.dubbo.remoting.RemotingException;
import com.alibaba.dubbo.remoting.exchange.ResponseFuture;
import com.tingyun.api.agent.TingYun;
import com.tingyun.api.agent.Trace;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;

@Inspect
class HeaderExchangeChannel {
    /**
     * Traces sending a request. Any exception is recorded and then rethrown with its original
     * type.
     */
    @Trace
    public ResponseFuture request(Object request, int timeout) throws RemotingException {
        // Stays null unless callOriginal returns normally, and it is returned only on that path.
        ResponseFuture future = null;
        try {
            future = Inspecter.callOriginal();
        } catch (Exception ee) {
            TingYun.noticeError(ee);
            if(ee instanceof RemotingException)
                throw (RemotingException)ee;
            throw ee;
        }
        return future;
    }
}
