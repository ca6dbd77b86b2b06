/*
 * Copies the current transaction's outgoing request metadata into an invocation's attachments
 * under DubboRequestMetadata, the same key DecodeHandler reads when the request is decoded on the
 * receiving side.
 */
package com.alibaba.dubbo.rpc;

import com.blueware.api.agent.OneApm;
import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.bridge.CrossProcessState;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.logging.Level;

public class RpcInvocationHelper {

    public static void setupInvocation(RpcInvocation invocation, Method method) {
        Map<String, String> attachments = invocation.getAttachments();
        OneApm.getAgent().getLogger().log(Level.FINE, "Get the invocation : {0}", attachments);
        CrossProcessState crossProcessState = AgentBridge.getAgent().getTransaction().getCrossProcessState();
        OneApm.getAgent().getLogger().log(Level.FINE, "CrossProcessState: {0}", crossProcessState);
        String requestMetadata = crossProcessState.getRequestMetadata();
        // Requires a non-null attachments map; put replaces any earlier value stored under this
        // key, and a null metadata value is stored as is.
        attachments.put("DubboRequestMetadata", requestMetadata);
        OneApm.getAgent().getLogger().log(Level.FINE, "RpcInvocation setup the requestMetadata: {0}", requestMetadata);
    }

}
