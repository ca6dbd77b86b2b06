/*
 * Holds, in final fields, the IP and port parsed from a channel's remote address, plus the invoker
 * URL, which ChannelWrappedInvoker reads on each call.
 */
package com.zenbevex.agent.plugin.dubbo20;

import com.alibaba.dubbo.common.URL;

public class RemoteEndpoint {

    private final String address;
    private final int port;
    private final URL url;

    public RemoteEndpoint(String address, int port, URL url) {
        this.address = address;
        this.port = port;
        this.url = url;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public URL getUrl() {
        return url;
    }
}
