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
        // The endpoint is fixed at construction, so every later call reports this channel's remote
        // address.
        ipAndPort = new RemoteEndpoint(addr, remote.getPort(), url);
    }

    @Trace
    protected Result doInvoke(Invocation invocation) throws Throwable {
        // Only the first call on an invoker reports the external call and creates the header
        // holder. Later calls copy the headers from that first call into each invocation's
        // attachments.
        if(outboundWrapper == null && ipAndPort != null) {

            URL url = ipAndPort.getUrl();
            String protocol = url.getProtocol();
            TracedMethod tracedMethod = AgentProxy.getAgent().getTracedMethod();

            RPCParameters rpcParams = RPCParameters.vendor("Dubbo").protocol(protocol)
                    .instance(ipAndPort.getAddress(), ipAndPort.getPort())
                    .path(url.getAbsolutePath()).operator(invocation.getMethodName())
                    .noOutboundHeaders().build();

            tracedMethod.reportAsExternal(rpcParams);

            outboundWrapper = new OutboundHeaders(protocol);
            tracedMethod.addOutboundRequestHeaders(outboundWrapper);
        } else if(outboundWrapper != null) {
            // Headers are reused as they were, not regenerated per call.
            invocation.getAttachments().putAll(outboundWrapper.getHeaders());
        }
        return Inspecter.callOriginal();
    }

    public void destroy() {
        // Clearing the holder makes the next doInvoke report the call again and build new headers.
        outboundWrapper = null;
        Inspecter.callOriginal();
    }
}
