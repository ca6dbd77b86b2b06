/*
 * Drives RequestContextFilter directly on both sides and then across a real export. On the
 * consumer side the filter needs a request context and packs it, with the kdtx context, routes and
 * instance id, into attachments. On the provider side it restores them for the call, slow-logs
 * with masked arguments, sends the context back and clears the thread. The "side" parameter of the
 * URL in RpcContext chooses which side runs.
 */
package kd.bos.mservice.rpc.dubbo.filter;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.config.ServiceConfig;
import com.alibaba.dubbo.demo.DemoService;
import com.alibaba.dubbo.demo.provider.DemoServiceOneImpl;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.alibaba.dubbo.rpc.RpcResult;
import com.alibaba.dubbo.rpc.protocol.AbstractInvoker;
import com.alibaba.dubbo.rpc.proxy.javassist.JavassistProxyFactory;
import kd.bos.context.CustomRouteMap;
import kd.bos.context.KdtxRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.debug.DebugInfo;
import kd.bos.mservice.rpc.dubbo.DubboRegistryConfigs;
import kd.bos.mservice.rpc.dubbo.DubboServiceLookup;
import kd.bos.mservice.rpc.dubbo.context.KDInvokeContext;
import kd.bos.response.ResponseHeader;
import kd.bos.slowlog.SlowLogger;
import kd.bos.trace.util.TraceIdUtil;
import org.junit.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;

public class RequestContextFilterTest {

    private static final URL URL_ = URL.valueOf("dubbo://localhost:20880/" + DemoService.class.getName());

    /**
     * Reports which contexts reached the call: the trace id, the route map, and whether a kdtx
     * context and debug info are set. It also puts a response header so the way back can be
     * checked.
     */
    private static final DemoServiceOneImpl IMPL = new DemoServiceOneImpl() {
        @Override
        public String sayHello(String name) {
            ResponseHeader.get().put("h", "v");
            return name + " " + TraceIdUtil.getCurrentTraceId() + " " + CustomRouteMap.getRouteMap() + " "
                    + (KdtxRequestContext.get() != null) + " " + (DebugInfo.getThreadDebug() != null);
        }
    };

    private final RequestContextFilter filter = new RequestContextFilter();

    private Result invoke(Invoker<?> invoker, Invocation invocation, String side) {
        // The filter reads the side from the URL in RpcContext, so that URL is set before each
        // call.
        RpcContext.getContext().setUrl(URL_.addParameter("side", side));
        return filter.invoke(invoker, invocation);
    }

    @Test
    public void consumerSide() {
        System.setProperty("instance.id", "i1");
        Map<String, String> sent = new HashMap<String, String>();
        AbstractInvoker<DemoService> invoker = new AbstractInvoker<DemoService>(DemoService.class, URL_) {
            @Override
            protected Result doInvoke(Invocation invocation) {
                sent.putAll(invocation.getAttachments());
                return new RpcResult("ok");
            }
        };
        RpcInvocation invocation = new RpcInvocation("sayHello", new Class<?>[] { String.class }, new Object[] { "x" });
        // A null context makes the consumer side throw an RpcException before it reaches the
        // invoker.
        RequestContext.set(null);
        // Clears routes left by other tests on this thread.
        CustomRouteMap.getRouteMap().clear();
        try {
            invoke(invoker, invocation, "consumer");
            fail();
        } catch (RpcException e) {
            assertEquals("\u65e0\u8bf7\u6c42\u4e0a\u4e0b\u6587(\u672a\u767b\u5f55)\uff0c\u4e0d\u5141\u8bb8\u8c03\u7528\u5fae\u670d\u52a1\u3002", e.getMessage());
        }
        // The refused call sent nothing and left the invocation unchanged.
        assertTrue(sent.isEmpty() && invocation.getAttachments().isEmpty());

        RequestContext rc = new RequestContext();
        RequestContext.set(rc);
        assertEquals("ok", invoke(invoker, invocation, "consumer").getValue());
        KDInvokeContext ctx = KDInvokeContext.decode(sent.get(KDInvokeContext.KEY));
        assertEquals(rc.getTraceId(), ctx.getRequestContext().getTraceId());
        // The trace id carried is the context's own, and it isn't empty.
        assertFalse(rc.getTraceId().isEmpty());
        assertNull(ctx.getEntityDBRouteMap());
        assertEquals("i1", sent.get(RequestContextFilter.CLIENT_INSTANCE_ID));
        // The context is in what the invoker received, but it isn't left on the caller's
        // invocation.
        assertNull(invocation.getAttachment(KDInvokeContext.KEY));

        CustomRouteMap.setDBRouteKey("k", "v");
        invoke(invoker, invocation, "consumer");
        // A route set on this thread travels as the entity route map.
        assertEquals("{k=v}", KDInvokeContext.decode(sent.get(KDInvokeContext.KEY)).getEntityDBRouteMap().toString());
    }

    @Test
    public void providerSide() {
        Invoker<DemoService> invoker = new JavassistProxyFactory().getInvoker(IMPL, DemoService.class, URL_);
        KDInvokeContext ctx = new KDInvokeContext();
        RequestContext rc = new RequestContext();
        rc.setTraceId("t1");
        rc.setDebugInfo(new DebugInfo());
        ctx.setRequestContext(rc);
        ctx.setKdtxRequestContext(new KdtxRequestContext());
        ctx.setEntityDBRouteMap(Collections.singletonMap("k", "v"));
        Map<String, String> attachments = Collections.singletonMap(KDInvokeContext.KEY, KDInvokeContext.encode(ctx));
        // With a slow threshold of -1 this call is slow-logged, as the LOGGED check expects.
        System.setProperty("slowtime.rpcRequest", "-1");
        Object[] args = { "secret" };
        Class<?>[] types = { String.class };
        Result result = invoke(invoker, new RpcInvocation("sayHello", types, args, new HashMap<>(attachments), invoker), "provider");
        // The provider thread saw the sent trace id, routes, kdtx context and debug info.
        assertEquals("secret t1 {k=v} true true", result.getValue());
        KDInvokeContext back = KDInvokeContext.decode(result.getAttachment(KDInvokeContext.KEY));
        // The header put during the call returns inside the response context.
        assertEquals("v", back.getResHeader().get("h"));
        // The slow log masks the argument "secret" as "se**et".
        assertTrue(SlowLogger.LOGGED.get(0).endsWith("traceId is:t1\r\n the invoker is:\r\n    null\r\n the invokeMehod is:\r\n    "
                + URL_.toIdentityString() + "\r\n the invokeParam is:\r\n    (se**et,)"));
        assertNull(RequestContext.get());
        // The filter clears the thread's contexts, routes and response header after the call.
        assertTrue(CustomRouteMap.getRouteMap().isEmpty() && ResponseHeader.get().isEmpty());

        System.setProperty("SlowLogger.params.mask.enable", "false");
        invoke(invoker, new RpcInvocation("sayHello", types, args, new HashMap<>(attachments), invoker), "provider");
        // With masking off, the argument is logged as it is.
        assertTrue(SlowLogger.LOGGED.get(1).endsWith("(secret,)"));
        // a call without an invoke context is answered, and none goes back
        Result plain = invoke(invoker, new RpcInvocation("sayHello", types, args, new HashMap<>(), invoker), "provider");
        // The trace id part differs from call to call, so only the prefix is checked.
        assertTrue(((String) plain.getValue()).startsWith("secret "));
        assertNull(plain.getAttachment(KDInvokeContext.KEY));
        try {
            // An unknown method fails, and the RpcException's cause is the exception
            // TX.getResponseException() gives.
            invoke(invoker, new RpcInvocation("missing", types, args, new HashMap<>(attachments), invoker), "provider");
            fail();
        } catch (RpcException e) {
            assertSame(TX.getResponseException(), e.getCause());
        }
        // The context is cleared after a failing call too.
        assertNull(RequestContext.get());
    }

    @Test
    public void contextCrossesTheWire() {
        System.setProperty("dubbo.registry.address", "N/A");
        System.setProperty("dubbo.protocol.port", String.valueOf(NetUtils.getAvailablePort()));
        ServiceConfig<DemoService> service = new ServiceConfig<DemoService>();
        service.setProvider(DubboRegistryConfigs.getDubboRegistryConfigs("dubbo").getProviderConfig());
        service.setInterface(DemoService.class);
        service.setRef(IMPL);
        service.export();
        RequestContext.set(new RequestContext());
        KdtxRequestContext kdtx = new KdtxRequestContext();
        KdtxRequestContext.set(kdtx);
        CustomRouteMap.setDBRouteKey("k", "v");
        // The proxy calls the export through Dubbo, so both sides of the filter run.
        DemoService demo = new DubboServiceLookup().lookupEndpoint(DemoService.class, "127.0.0.1", "");
        String answer = demo.sayHello("hi");
        // The trace id, route and kdtx context crossed. Debug info wasn't set, so it shows false.
        assertEquals("hi " + RequestContext.get().getTraceId() + " {k=v} true false", answer);
        // The provider's header is set on the consumer thread.
        assertEquals("v", ResponseHeader.get().get("h"));
        // The kdtx context is replaced by the one that came back, a new object.
        assertNotSame(kdtx, KdtxRequestContext.get());
        assertNotNull(KdtxRequestContext.get());
    }
}
