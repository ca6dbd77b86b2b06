/*
 * Exports three demo interfaces on one shared dubbo port, with no registry, and calls each through
 * a directly connected reference. `APP` and `PORT` are static, so every export reuses the same
 * application and server port.
 */
package com.alibaba.dubbo.demo;

import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.alibaba.dubbo.demo.hello.HelloService;
import com.alibaba.dubbo.demo.hello.HelloServiceImpl;
import com.alibaba.dubbo.demo.provider.DemoServiceOneImpl;
import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class DemoProviderTest {

    private static final ApplicationConfig APP = new ApplicationConfig("demo-test");
    private static final int PORT = NetUtils.getAvailablePort();

    /**
     * Exports the implementation, then builds a reference to it by direct URL. The remote scope
     * makes the call go over the network, not through an in-JVM shortcut.
     */
    private static <T> T serve(Class<T> type, T impl) {
        ServiceConfig<T> service = new ServiceConfig<T>();
        service.setApplication(APP);
        service.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
        service.setProtocol(new ProtocolConfig("dubbo", PORT));
        service.setInterface(type);
        service.setRef(impl);
        service.export();
        ReferenceConfig<T> reference = new ReferenceConfig<T>();
        reference.setApplication(APP);
        reference.setInterface(type);
        // The URL holds only host and port; the interface set above picks the service on that
        // port.
        reference.setUrl("dubbo://127.0.0.1:" + PORT);
        reference.setScope("remote");
        return reference.get();
    }

    @Test
    public void servesDemoServicesThroughDubbo() {
        DemoServiceOneImpl demo = new DemoServiceOneImpl();
        DemoService demoService = serve(DemoService.class, demo);
        // One implementation object is exported under two interfaces on the same port.
        DemoServiceOne demoServiceOne = serve(DemoServiceOne.class, demo);
        HelloService helloService = serve(HelloService.class, new HelloServiceImpl());

        assertEquals("hi", demoService.sayHello("hi"));
        // A one-element list is expected to yield an empty byte array.
        assertArrayEquals(new byte[0], demoService.sayHello2(Collections.singletonList("a")));
        assertEquals("hello world", demoServiceOne.get("x"));
        assertEquals("hello x", helloService.hello("x"));
    }
}
