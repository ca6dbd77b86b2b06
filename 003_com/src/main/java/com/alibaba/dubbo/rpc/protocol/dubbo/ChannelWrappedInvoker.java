/*
 * Instruments the invoker that sends calls over an existing channel. The constructor records the
 * channel's remote IP, port and URL in ipAndPort. doInvoke reports an external call to that
 * endpoint and lets the agent fill a fresh OutboundHeaders. It then copies those headers into the
 * invocation's attachments before the original call runs. destroy drops the last headers.
 */
package com.alibaba.dubbo.rpc.protocol.dubbo;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.remoting.Channel;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.protocol.AbstractInvoker;
import com.zenbevex.agent.plugin.dubbo20.OutboundHeaders;
import com.zenbevex.agent.plugin.dubbo20.RemoteEndpoint;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.Trace;
import com.tingyun.api.agent.TracedMethod;
import com.tingyun.api.agent.datastore.RPCParameters;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;
import com.tingyun.api.agent.inspect.NewField;

import java.net.InetSocketAddress;

@Inspect
class ChannelWrappedInvoker<T> extends AbstractInvoker {

    /**
     * Holds the headers of the most recent call, and is the fallback source when no endpoint was
     * recorded.
     */
    @NewField
    private OutboundHeaders outboundWrapper;

    @NewField
    private RemoteEndpoint ipAndPort;

    ChannelWrappedInvoker(Class<T> serviceType, Channel channel, URL url, String key) {
        InetSocketAddress remote = channel.getRemoteAddress();

        String addr = remote.getAddress().toString();
        int p = addr.indexOf("/", 1);
        if(p > 0) {
            addr = addr.substring(p + 1);
        } else {
            addr = addr.substring(1);
        }
        ipAndPort = new RemoteEndpoint(addr, remote.getPort(), url);
    }

    @Trace
    protected Result doInvoke(Invocation invocation) throws Throwable {
        // Every call reports the external call and gets new headers from the agent, which go into
        // that invocation's attachments.
        if(ipAndPort != null) {

            URL url = ipAndPort.getUrl();
            String protocol = url.getProtocol();
            TracedMethod tracedMethod = AgentProxy.getAgent().getTracedMethod();

            RPCParameters rpcParams = RPCParameters.vendor("Dubbo").protocol(protocol)
                    .instance(ipAndPort.getAddress(), ipAndPort.getPort())
                    .path(url.getAbsolutePath()).operator(invocation.getMethodName())
                    .noOutboundHeaders().build();

            tracedMethod.reportAsExternal(rpcParams);

            // A local copy keeps a concurrent call on this invoker from swapping the headers.
            OutboundHeaders headers = outboundWrapper = new OutboundHeaders(protocol);
            tracedMethod.addOutboundRequestHeaders(headers);
            // The copy follows the hand-off, so headers set through setHeader during
            // addOutboundRequestHeaders reach the invocation. This OutboundHeaders has no
            // RpcContext, so this copy is their only path.
            invocation.getAttachments().putAll(headers.getHeaders());
        } else if(outboundWrapper != null) {
            invocation.getAttachments().putAll(outboundWrapper.getHeaders());
        }
        return Inspecter.callOriginal();
    }

    public void destroy() {
        // Clears the holder of the last call's headers.
        outboundWrapper = null;
        Inspecter.callOriginal();
    }
}
