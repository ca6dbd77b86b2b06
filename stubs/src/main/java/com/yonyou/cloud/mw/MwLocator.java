// Stand-in for the middleware's service locator (com.yonyou.cloud), written from its callers in 005_config.
package com.yonyou.cloud.mw;

import com.yonyou.cloud.reqservice.IRemoteCallInfoManagerService;
import com.yonyou.cloud.reqservice.RemoteCallInfoManagerService;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the one instance of each middleware service, by its interface.
 */
public class MwLocator
{
    private static final Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();

    static
    {
        services.put(IRemoteCallInfoManagerService.class, new RemoteCallInfoManagerService());
    }

    public static <T> T lookup(Class<T> type)
    {
        return type.cast(services.get(type));
    }
}
