package com.alibaba.dubbo.remoting.transport.netty;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.remoting.RemotingException;
import com.zenbevex.agent.plugin.dubbo20.NettyChannelUtil;
import com.tingyun.api.agent.TingYun;
import com.tingyun.api.agent.Trace;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;

@Inspect
abstract class NettyChannel {
    @Trace
    public void send(Object message, boolean sent) throws RemotingException {
        // The external call is reported before the original send, so it is recorded even when the
        // send then fails. Any exception is noticed and rethrown with its own type.
        try {
            NettyChannelUtil.send(message, sent, getUrl());
            Inspecter.callOriginal();
        } catch (Exception e) {
            TingYun.noticeError(e);
            if(e instanceof RemotingException)
                throw (RemotingException)e;
            throw e;
        }
    }

    /**
     * Supplies the endpoint URL. A null URL makes the reporting step do nothing.
     */
    public abstract URL getUrl();
}
