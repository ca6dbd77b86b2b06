package com.alibaba.dubbo.rpc;

import com.alibaba.dubbo.remoting.transport.DecodeHandler;
import com.alibaba.dubbo.rpc.protocol.dubbo.DecodeableRpcInvocation;
import com.alibaba.dubbo.rpc.service.EchoService;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.bridge.Transaction;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

// Plays the agent for one EchoService.$echo call: the consumer's woven RpcInvocation attaches its request
// metadata, the provider's woven DecodeHandler.received (whose original decodes the message) names its
// transaction from it.
public class AgentCallExample {

    public static void main(String[] args) throws Exception {
        final Map<String, String> attachments = new HashMap<String, String>();
        new RpcInvocation(EchoService.class.getMethod("$echo", Object.class), new Object[]{"hi"}) {
            public Map<String, String> getAttachments() {
                return attachments;
            }

            public String getMethodName() {
                return "$echo";
            }
        };
        attachments.put("path", EchoService.class.getName()); // as Dubbo's invoker adds it
        AgentBridge.getAgent().endTransaction();
        System.out.println("consumer sent: " + attachments);

        // what the provider decodes off the wire (Dubbo's class can't be built over the abstract template)
        final DecodeableRpcInvocation message = mock(DecodeableRpcInvocation.class);
        when(message.getAttachments()).thenReturn(attachments);
        when(message.getMethodName()).thenReturn("$echo");
        final DecodeHandler handler = new DecodeHandler();
        final Method decode = DecodeHandler.class.getDeclaredMethod("decode", Object.class);
        decode.setAccessible(true);
        Weaver.setOriginal(() -> decode.invoke(handler, message));
        handler.received(null, message);
        Transaction provider = AgentBridge.getAgent().endTransaction();
        System.out.println("provider transaction: " + provider.getName() + " (" + provider.getNamePriority()
                + ", web=" + provider.isWebTransaction() + "), request metadata received: "
                + provider.getCrossProcessState().getInboundRequestMetadata());
    }
}
