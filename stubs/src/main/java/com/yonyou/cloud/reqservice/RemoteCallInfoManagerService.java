// Stand-in for the middleware's remote-call registry (com.yonyou.cloud): keeps what is registered.
package com.yonyou.cloud.reqservice;

import com.yonyou.cloud.bean.RemoteCallInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps every registered call, in order.
 */
public class RemoteCallInfoManagerService implements IRemoteCallInfoManagerService
{
    private final List<RemoteCallInfo> remoteCalls = new CopyOnWriteArrayList<RemoteCallInfo>();

    public void regRemoteCall(RemoteCallInfo rci)
    {
        remoteCalls.add(rci);
    }

    public List<RemoteCallInfo> getRemoteCalls()
    {
        return remoteCalls;
    }
}
