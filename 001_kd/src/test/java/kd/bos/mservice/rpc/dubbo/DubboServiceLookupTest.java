/*
 * Exercises DubboServiceLookup against one demo service exported in this JVM with no registry:
 * local lookups, cached proxies, app-split and debug routing, endpoint calls, timeouts and
 * recovery after a failed reference. All tests share LOOKUP with its caches and share the system
 * properties, so a property changed mid-test is put back.
 */
package kd.bos.mservice.rpc.dubbo;

import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.config.ServiceConfig;
import com.alibaba.dubbo.demo.DemoService;
import com.alibaba.dubbo.demo.DemoServiceOne;
import com.alibaba.dubbo.demo.provider.DemoServiceOneImpl;
import com.alibaba.dubbo.remoting.RemotingException;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.trace.tracer.MemSpanTrace;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.*;

public class DubboServiceLookupTest {

    private static final DubboServiceLookup LOOKUP = new DubboServiceLookup();

    /**
     * Answers "slow" after 1500 ms, longer than the 1000 ms read timeout set below, so that call
     * times out.
     */
    private static final DemoServiceOneImpl IMPL = new DemoServiceOneImpl() {
        @Override
        public String sayHello(String name) {
            if ("slow".equals(name)) {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return super.sayHello(name);
        }
    };

    private static ServiceConfig<DemoService> service;

    @BeforeClass
    public static void export() {
        // "N/A" means no registry, so only the local export and direct endpoints can answer.
        System.setProperty("dubbo.registry.address", "N/A");
        System.setProperty("dubbo.protocol.port", String.valueOf(NetUtils.getAvailablePort()));
        System.setProperty("instance.id", "i1");
        System.setProperty("mservice.consumer.readTimeout", "1000");
        RequestContext.set(new RequestContext());
        service = exportDemoService();
    }

    /** Exports IMPL as DemoService through the dubbo provider settings, on dubbo.protocol.port. */
    private static ServiceConfig<DemoService> exportDemoService() {
        ServiceConfig<DemoService> config = new ServiceConfig<DemoService>();
        config.setProvider(DubboRegistryConfigs.getDubboRegistryConfigs("dubbo").getProviderConfig());
        config.setInterface(DemoService.class);
        config.setRef(IMPL);
        config.export();
        return config;
    }

    /**
     * Returns the KDException the call throws. Any other exception propagates, and a normal return
     * fails the test.
     */
    static KDException fails(Callable<?> call) throws Exception {
        try {
            call.call();
        } catch (KDException e) {
            return e;
        }
        throw new AssertionError("no KDException");
    }

    @Test
    public void lookupLocalOrCachedProxy() throws Exception {
        // DemoService is exported here, so lookup hands back the implementation itself.
        assertSame(IMPL, LOOKUP.lookup(DemoService.class, "a"));
        DemoServiceOne one = LOOKUP.lookup(DemoServiceOne.class, "a");
        // Without app.split, app ids a and b share one proxy.
        assertSame(one, LOOKUP.lookup(DemoServiceOne.class, "b"));
        // No provider of DemoServiceOne is reachable, so the call fails.
        assertEquals("Can't lookup mservice:com.alibaba.dubbo.demo.DemoServiceOne",
                fails(() -> one.get("x")).getMessage());
        System.setProperty("app.split", "true");
        try {
            DemoServiceOne a = LOOKUP.lookup(DemoServiceOne.class, "a");
            assertSame(a, LOOKUP.lookup(DemoServiceOne.class, "a"));
            // With app.split, each app id and the http lookup get their own proxy.
            assertNotSame(a, LOOKUP.lookup(DemoServiceOne.class, "b"));
            assertNotSame(a, LOOKUP.lookupHttp(DemoServiceOne.class, "a", "javaobj"));
            assertEquals("Can't lookup mservice:com.alibaba.dubbo.demo.DemoServiceOne by appId a",
                    fails(() -> a.get("x")).getMessage());
            // In debug mode the lookup uses app id "debug", whatever app id is asked for.
            System.setProperty("debug.mode", "true");
            assertEquals("Can't lookup mservice:com.alibaba.dubbo.demo.DemoServiceOne by appId debug",
                    fails(() -> LOOKUP.lookup(DemoServiceOne.class, "a").get("x")).getMessage());
            // in debug mode the implementation exported here answers
            assertEquals("hi", LOOKUP.lookup(DemoService.class, "a").sayHello("hi"));
        } finally {
            System.clearProperty("app.split");
            System.clearProperty("debug.mode");
        }
    }

    @Test
    public void proxyCallsEndpoint() throws Exception {
        // The provider parameter instance.id appears on the exported URL with Dubbo's "default."
        // prefix.
        assertEquals("default.instance.id=i1", service.getExportedUrls().get(0).toFullString()
                .replaceAll(".*[?&](default.instance.id=[^&]*).*", "$1"));
        DemoService demo = LOOKUP.lookupEndpoint(DemoService.class, "127.0.0.1", "");
        // Endpoint proxies are cached per interface, host and port.
        assertSame(demo, LOOKUP.lookupEndpoint(DemoService.class, "127.0.0.1", ""));
        assertEquals("hi", demo.sayHello("hi"));
        MemSpanTrace span = MemSpanTrace.FINISHED.get(MemSpanTrace.FINISHED.size() - 1);
        // Each call finishes a span named by the method and its arguments.
        assertEquals("com.alibaba.dubbo.demo.DemoService sayHello[hi ]", span.type + " " + span.name);

        KDException e = fails(() -> demo.sayHello("slow"));
        assertTrue(e.getMessage(), e.getMessage().startsWith("Invoke com.alibaba.dubbo.demo.DemoService.sayHello timed out, logId: "));
        // The timeout is wrapped in a KDException whose cause is Dubbo's RemotingException.
        assertTrue(e.getCause() instanceof RemotingException);

        String port = System.getProperty("dubbo.protocol.port");
        DemoServiceOne one = LOOKUP.lookupEndpoint(DemoServiceOne.class, "127.0.0.1", port);
        // The port answers but exports no DemoServiceOne, so the provider's error comes back
        // wrapped.
        assertTrue(fails(() -> one.get("x")).getMessage()
                .startsWith("Exception in invoke com.alibaba.dubbo.demo.DemoServiceOne(appId=), error is: "));

        DemoServiceOne none = LOOKUP.lookupEndpoint(DemoServiceOne.class, "127.0.0.1", "1");
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // A loader with only the bootstrap parent can't load the demo interface, so no reference
        // is built. The reference is made at call time, after the proxy already exists.
        Thread.currentThread().setContextClassLoader(new ClassLoader(null) {
        }); // the interface can't be loaded: no reference
        assertEquals("Can't lookup mservice:com.alibaba.dubbo.demo.DemoServiceOne by endpoint 127.0.0.1:1, no consumer configured.",
                fails(() -> none.get("x")).getMessage());
        Thread.currentThread().setContextClassLoader(loader);
    }

    @Test
    public void endpointLookupRecoversWhenProviderComesUp() throws Exception {
        // A free port on which nothing listens yet.
        int port = NetUtils.getAvailablePort();
        DemoService demo = LOOKUP.lookupEndpoint(DemoService.class, "127.0.0.1", String.valueOf(port));
        // The failed reference is dropped from DubboBeanManager's map, so the next call builds a
        // new one.
        assertEquals("Can't lookup mservice:com.alibaba.dubbo.demo.DemoService by endpoint 127.0.0.1:" + port,
                fails(() -> demo.sayHello("hi")).getMessage());
        String mainPort = System.getProperty("dubbo.protocol.port");
        // Dubbo reads dubbo.protocol.port when exporting, so the service binds to the new port.
        // The old value is put back right after.
        System.setProperty("dubbo.protocol.port", String.valueOf(port)); // Dubbo's own override
        exportDemoService();
        System.setProperty("dubbo.protocol.port", mainPort);
        assertEquals("hi", demo.sayHello("hi"));
    }
}
