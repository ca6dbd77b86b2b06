// Stand-in for the middleware's remote-call registry API (com.yonyou.cloud), written from its callers in 005_config.
package com.yonyou.cloud.reqservice;

import com.yonyou.cloud.bean.RemoteCallInfo;

/**
 * Registers the remote calls an application declares.
 */
public interface IRemoteCallInfoManagerService
{
    void regRemoteCall(RemoteCallInfo rci);
}
