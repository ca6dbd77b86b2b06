/*
 * Starts an in-process ZooKeeper server on a free port and exports the Demo service over rest
 * through it. It then resolves the service's base URL by name with RestServiceManager and issues a
 * GET against that URL before shutting everything down.
 */
package com.alibaba.dubbo.registry.zookeeper;

import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.DubboShutdownHook;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.alibaba.dubbo.rpc.protocol.rest.RestServersTest.Demo;
import com.alibaba.dubbo.rpc.protocol.rest.RestServersTest.DemoImpl;
import org.apache.curator.test.TestingServer;

import java.net.URL;
import java.util.Collections;
import java.util.Scanner;

/**
 * Example: a ZooKeeper server in this process with one rest provider registered in it, resolved
 * by RestServiceManager by round robin and by weight. The provider is a Dubbo rest export served
 * by NettyServer, and the resolved URL answers a GET.
 */
public class RestServiceExample {

    public static void main(String[] args) throws Exception {
        TestingServer zookeeper = new TestingServer(NetUtils.getAvailablePort());
        String address = "zookeeper://127.0.0.1:" + zookeeper.getPort();
        String service = Demo.class.getName();
        // The rest protocol, on another free port, is served by netty under the context path
        // services.
        ProtocolConfig protocol = new ProtocolConfig("rest", NetUtils.getAvailablePort());
        protocol.setServer("netty");
        protocol.setContextpath("services");
        RegistryConfig registry = new RegistryConfig(address);
        // The registry talks to ZooKeeper through the zkclient client.
        registry.setClient("zkclient");
        ServiceConfig<Demo> provider = new ServiceConfig<Demo>();
        provider.setApplication(new ApplicationConfig("rest-example-provider"));
        provider.setRegistry(registry);
        provider.setProtocol(protocol);
        provider.setInterface(Demo.class);
        provider.setRef(new DemoImpl());
        provider.setParameters(Collections.singletonMap("restPath", "demo"));
        provider.export();
        System.out.println("registered: " + provider.getExportedUrls());

        RestServiceManager manager = new RestServiceManager(new RestServiceRegistryConfig("rest-example", address));
        URL url = manager.getByRoundRobin(service);
        System.out.println("round robin: " + url);
        System.out.println("weight: " + manager.getByWeight(service));
        // The resolved URL is used as a base and "/hello/example" is appended. The \A delimiter
        // makes next return the whole response body, and try-with-resources closes the stream.
        try (Scanner in = new Scanner(new URL(url + "/hello/example").openStream(), "UTF-8")) {
            System.out.println("GET " + url + "/hello/example: " + in.useDelimiter("\\A").next());
        }
        // Dubbo's exports and registry clients are shut down first, while the ZooKeeper server
        // they use is still running.
        DubboShutdownHook.getDubboShutdownHook().destroyAll();
        zookeeper.close();
    }
}
