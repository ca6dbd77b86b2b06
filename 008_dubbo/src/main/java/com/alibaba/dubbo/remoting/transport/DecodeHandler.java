/*
 * Turns each inbound Dubbo request on the server side into a traced, named transaction. received
 * starts a dispatcher trace, runs the original handler, then marks the transaction as web. decode
 * runs the original decoding first, then inspects the decoded message. Caller metadata found under
 * DubboRequestMetadata is handed to the cross-process state, and the transaction is named from
 * path and method; other message types, or invocations lacking that key, get the transaction
 * ignored.
 */
package com.alibaba.dubbo.remoting.transport;

import com.alibaba.dubbo.remoting.Channel;
import com.alibaba.dubbo.remoting.RemotingException;
import com.alibaba.dubbo.rpc.protocol.dubbo.DecodeableRpcInvocation;
import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.Trace;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.bridge.CrossProcessState;
import com.blueware.monitor.bridge.TransactionNamePriority;

import java.util.Map;
import java.util.logging.Level;

@Weave
public class DecodeHandler {
    @Trace(dispatcher = true)
    public void received(Channel channel, Object message) throws RemotingException {
        Weaver.callOriginal();
        // The conversion runs only after the original handler returns, acting on the transaction
        // the dispatcher trace opened.
        AgentBridge.getAgent().getTransaction().convertToWebTransaction();
    }

    private void decode(Object message) {
        // Calling the original first means the attachments and method name below are read from an
        // already decoded message.
        Weaver.callOriginal();

        if (message instanceof DecodeableRpcInvocation) {
            DecodeableRpcInvocation rpcInvocation = (DecodeableRpcInvocation) message;
            Map<String, String> attachments = rpcInvocation.getAttachments();
            // With null attachments neither naming nor ignore happens, so the transaction keeps
            // its current state.
            if (attachments != null) {
                OneApm.getAgent().getLogger().log(Level.FINE, "DecodeHandler setup the requestMetadata: {0}", attachments);
                String requestMetadata = attachments.get("DubboRequestMetadata");
                if (requestMetadata != null) {
                    OneApm.getAgent().getLogger().log(Level.FINE, "DecodeHandler setup the requestMetadata: {0}",
                            requestMetadata);
                    CrossProcessState crossProcessState = AgentBridge.getAgent().getTransaction().getCrossProcessState();
                    crossProcessState.processRequestMetadata(requestMetadata);

                    String serviceName = attachments.get("path");
                    // With path "com.example.DemoService" and method sayHello this gives
                    // "com.example.DemoService/sayHello"; a missing path yields "null/sayHello".
                    String requestMethodName = serviceName + "/" + rpcInvocation.getMethodName();
                    OneApm.getAgent().getLogger().log(Level.FINE, "DecodeHandler setup the requestMethodName: {0}",
                            requestMethodName);
                    AgentBridge.getAgent().getTransaction().setTransactionName(TransactionNamePriority.CUSTOM_HIGH, false,
                            "Dubbo", requestMethodName);
                } else {
                    // An invocation carrying no caller metadata is not recorded.
                    AgentBridge.getAgent().getTransaction().ignore();
                }
            }
        } else {
            AgentBridge.getAgent().getTransaction().ignore();
        }
    }
}
