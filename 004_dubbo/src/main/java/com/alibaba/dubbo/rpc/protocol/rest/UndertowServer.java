/*
 * Serves JAX-RS resources through RESTEasy on an Undertow HTTP listener. deploy and undeploy
 * change the registry of one shared deployment. start boots that deployment, mounts it at context
 * path "/" and listens on the URL's host and port. stop shuts down both the deployment and the
 * server.
 */
package com.alibaba.dubbo.rpc.protocol.rest;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.utils.StringUtils;

import io.undertow.Undertow;
import io.undertow.servlet.api.DeploymentInfo;

import org.jboss.resteasy.plugins.server.undertow.UndertowJaxrsServer;
import org.jboss.resteasy.spi.ResteasyDeployment;

/**
 * RestEasy构建在Undertow容器之上。
 * Undertow是一个开发人员友好的非阻塞web服务器，基于工作者I/O线程。
 *
 */
public class UndertowServer implements RestServer {

    private final ResteasyDeployment deployment = new ResteasyDeployment();
    private final UndertowJaxrsServer server = new UndertowJaxrsServer();

    @Override
    public void start(URL url) {
        deployment.start();
        DeploymentInfo deploymentInfo = server.undertowDeployment(deployment);
        deploymentInfo.setContextPath("/"); // 路径为"/"
        deploymentInfo.setDeploymentName("dubbo-rest");
        // Uses the calling thread's context class loader, so resource classes visible to that
        // thread can be loaded.
        deploymentInfo.setClassLoader(Thread.currentThread().getContextClassLoader());
        server.deploy(deploymentInfo);
        server.start(Undertow.builder().addHttpListener(url.getPort(), url.getHost()));
    }

    @Override
    public void deploy(Class resourceDef, Object resourceInstance, String contextPath) {
        // A null or empty context path registers the resource with no path prefix. Otherwise it is
        // mounted under contextPath.
        if (StringUtils.isEmpty(contextPath)) {
            deployment.getRegistry().addResourceFactory(new DubboResourceFactory(resourceInstance, resourceDef));
        } else {
            deployment.getRegistry().addResourceFactory(new DubboResourceFactory(resourceInstance, resourceDef),
                    contextPath);
        }
    }

    @Override
    public void undeploy(Class resourceDef) {
        deployment.getRegistry().removeRegistrations(resourceDef);
    }

    public void deploy(Class resourceDef, Object resourceInstance) {
        // Passes "/" explicitly, so this overload always takes the prefixed branch of deploy.
        deploy(resourceDef, resourceInstance, "/");
    }

    @Override
    public void stop() {
        deployment.stop();
        server.stop();
    }
}
