/*
 * Runs the REST deployment on RESTEasy's Netty server. The port comes from the URL, and the
 * keepalive, threads and iothreads parameters fall back to defaults when absent.
 */
package com.alibaba.dubbo.rpc.protocol.rest;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.URL;

import org.jboss.resteasy.plugins.server.netty.NettyJaxrsServer;
import org.jboss.resteasy.spi.ResteasyDeployment;

/**
 * netty内置http容器实现
 *
 */
public class NettyServer extends BaseRestServer {
    private final NettyJaxrsServer server = new NettyJaxrsServer();

    @Override
    protected void doStart(URL url) {
        server.setPort(url.getPort());
        server.setKeepAlive(url.getParameter("keepalive", true));
        server.setExecutorThreadCount(url.getParameter("threads", Constants.DEFAULT_THREADS));
        server.setIoWorkerCount(url.getParameter("iothreads", Constants.DEFAULT_IO_THREADS));
        server.start();
    }

    @Override
    public void stop() {
        this.server.stop();
    }

    @Override
    protected ResteasyDeployment getDeployment() {
        // Hands out the Netty server's own deployment rather than a separate instance.
        return server.getDeployment();
    }
}
