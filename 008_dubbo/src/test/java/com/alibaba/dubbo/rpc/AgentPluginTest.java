/*
 * Tests the instrumentation woven into Dubbo classes, reading results from the current transaction
 * of `AgentBridge`'s agent. `Weaver.setOriginal` supplies what the original method body does,
 * which lets a test tell what happens before it from what happens after it. The `RpcInvocation`
 * constructor must attach the transaction's request metadata. `DecodeHandler.decode` names the
 * transaction Dubbo/<path>/<method> with priority `CUSTOM_HIGH` and records the inbound metadata.
 * `received` makes the transaction a web one after the original runs, while `invoke` names it
 * before.
 */
package com.alibaba.dubbo.rpc;

import com.alibaba.dubbo.remoting.transport.DecodeHandler;
import com.alibaba.dubbo.rpc.protocol.dubbo.DecodeableRpcInvocation;
import com.alibaba.dubbo.rpc.proxy.InvokerInvocationHandler;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.bridge.Transaction;
import com.blueware.monitor.bridge.TransactionNamePriority;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

public class AgentPluginTest {

    private static Transaction tx() {
        return AgentBridge.getAgent().getTransaction();
    }

    // Dubbo's DecodeableRpcInvocation can't be built over the abstract template: a mock stands in
    private static DecodeableRpcInvocation invocation(Map<String, String> attachments) {
        DecodeableRpcInvocation inv = mock(DecodeableRpcInvocation.class);
        when(inv.getAttachments()).thenReturn(attachments);
        when(inv.getMethodName()).thenReturn("bar");
        return inv;
    }

    /**
     * `decode` is private on `DecodeHandler`, so it is reached reflectively.
     */
    private static void decode(Object message) throws Exception {
        Method decode = DecodeHandler.class.getDeclaredMethod("decode", Object.class);
        decode.setAccessible(true);
        decode.invoke(new DecodeHandler(), message);
    }

    @Before
    public void newTransaction() {
        // Ends whatever transaction the previous test left, so `tx()` starts fresh; the null-name
        // check below relies on this.
        AgentBridge.getAgent().endTransaction();
    }

    @Test
    public void constructorAttachesRequestMetadata() throws Exception {
        final Map<String, String> attachments = new HashMap<String, String>();
        // The anonymous subclass exists only for its constructor's side effect, and the overridden
        // `getAttachments` exposes the map that side effect writes into.
        new RpcInvocation(Object.class.getMethod("toString"), new Object[0]) {
            public Map<String, String> getAttachments() {
                return attachments;
            }

            public String getMethodName() {
                return "toString";
            }
        };
        assertEquals(tx().getCrossProcessState().getRequestMetadata(), attachments.get("DubboRequestMetadata"));
    }

    @Test
    public void decodeNamesTransactionFromMetadata() throws Exception {
        final Map<String, String> attachments = new HashMap<String, String>();
        attachments.put("path", "com.x.Foo");
        // The original puts the metadata into the attachments, so the naming that follows it can
        // see "m1". The path attachment and method "bar" give Dubbo/com.x.Foo/bar.
        Weaver.setOriginal(() -> attachments.put("DubboRequestMetadata", "m1"));
        decode(invocation(attachments));
        assertEquals("Dubbo/com.x.Foo/bar", tx().getName());
        assertEquals(TransactionNamePriority.CUSTOM_HIGH, tx().getNamePriority());
        assertEquals("m1", tx().getCrossProcessState().getInboundRequestMetadata());
        assertFalse(tx().isIgnored());
    }

    @Test
    public void decodeIgnoresOrLeavesTransaction() throws Exception {
        decode(invocation(new HashMap<String, String>()));
        // An invocation without a path attachment leaves an ignored transaction, and so does a
        // message that is not an invocation.
        assertTrue(AgentBridge.getAgent().endTransaction().isIgnored());
        decode("not an invocation");
        assertTrue(AgentBridge.getAgent().endTransaction().isIgnored());
        // Null attachments leave the transaction neither ignored nor named.
        decode(invocation(null));
        assertFalse(tx().isIgnored());
        assertNull(tx().getName());
    }

    @Test
    public void receivedConvertsAfterOriginal() throws Exception {
        final boolean[] webDuringOriginal = {true};
        // Records the web flag while the original runs; it must still be false then and true
        // afterwards.
        Weaver.setOriginal(() -> webDuringOriginal[0] = tx().isWebTransaction());
        new DecodeHandler().received(null, "message");
        assertFalse(webDuringOriginal[0]);
        assertTrue(tx().isWebTransaction());
    }

    @Test
    public void invokeNamesTransactionBeforeOriginal() throws Throwable {
        // The original reports the transaction name and web flag it sees while running, which
        // proves `invoke` set both before calling it.
        Weaver.setOriginal(() -> tx().getName() + " web=" + tx().isWebTransaction());
        Object result = new InvokerInvocationHandler().invoke(null, Object.class.getMethod("toString"), null);
        assertEquals("Dubbo/java.lang.Object/toString web=true", result);
        assertEquals(TransactionNamePriority.CUSTOM_HIGH, tx().getNamePriority());
    }
}
