/*
 * Reports each exception passed to caught to the agent with TingYun.noticeError, then continues
 * into the original handler through Inspecter.callOriginal.
 */
package com.alibaba.dubbo.remoting;

import com.tingyun.api.agent.TingYun;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;
import com.tingyun.api.agent.inspect.MatchType;

@Inspect(type = MatchType.Interface)
public class ChannelHandler {
    public void caught(Channel channel, Throwable exception) throws RemotingException {
        TingYun.noticeError(exception);
        Inspecter.callOriginal();
    }
}
