/*
 * Order matters here. The properties and the request context are set before the first configs are
 * built and the first call is made, and destroyAll at the end closes the exported service and the
 * references Dubbo opened.
 */
package kd.bos.mservice.rpc.dubbo;

import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.config.DubboShutdownHook;
import com.alibaba.dubbo.config.ServiceConfig;
import com.alibaba.dubbo.demo.DemoService;
import com.alibaba.dubbo.demo.provider.DemoServiceOneImpl;
import kd.bos.context.RequestContext;

/**
 * Plays the platform: its settings and a request context, then exports the demo service through
 * DubboRegistryConfigs and looks it up with DubboServiceLookup, locally and by endpoint.
 */
public class DubboServiceLookupExample {

    public static void main(String[] args) {
        // Keeps a registry address that was passed in, otherwise "N/A", which Dubbo reads as no
        // registry.
        System.setProperty("dubbo.registry.address", System.getProperty("dubbo.registry.address", "N/A"));
        System.setProperty("dubbo.protocol.port", String.valueOf(NetUtils.getAvailablePort()));
        System.setProperty("instance.id", "example-1");
        // No shutdown wait, so destroyAll returns at once.
        System.setProperty("dubbo.service.shutdown.wait", "0");
        // The consumer filter refuses calls when no request context is set.
        RequestContext.set(new RequestContext());

        ServiceConfig<DemoService> service = new ServiceConfig<DemoService>();
        service.setProvider(DubboRegistryConfigs.getDubboRegistryConfigs("dubbo").getProviderConfig());
        service.setInterface(DemoService.class);
        service.setRef(new DemoServiceOneImpl());
        service.export();

        DubboServiceLookup lookup = new DubboServiceLookup();
        System.out.println("local: " + lookup.lookup(DemoService.class, "demo").sayHello("hello"));
        // An empty port reaches the service exported on dubbo.protocol.port, as
        // DubboServiceLookupTest also shows.
        System.out.println("endpoint: " + lookup.lookupEndpoint(DemoService.class, NetUtils.getLocalHost(), "").sayHello("hello"));
        System.out.println("trace id: " + RequestContext.get().getTraceId());
        DubboShutdownHook.getDubboShutdownHook().destroyAll();
    }
}
