/*
 * Declares getUrl as a pass-through to the original method, giving ChannelWrappedInvoker a typed
 * base to extend.
 */
package com.alibaba.dubbo.rpc.protocol;

import com.alibaba.dubbo.common.URL;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;

@Inspect
public abstract class AbstractInvoker {

    public URL getUrl(){
        return Inspecter.callOriginal();
    }
}
