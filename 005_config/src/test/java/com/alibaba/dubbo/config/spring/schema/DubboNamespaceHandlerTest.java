/*
 * Tests the dubbo namespace handler, which records remote calls instead of defining beans. `load`
 * builds a Spring context from dubbo-example.xml, optionally with its dubbo tags replaced. Each
 * recorded call lands in the list that `calls` was given once at class load, and every test clears
 * that list first. The appCode and providerId system properties are set once for the class. One
 * test removes appCode and restores it in its finally block, so later tests still see it.
 */
package com.alibaba.dubbo.config.spring.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.yonyou.cloud.bean.RemoteCallInfo;
import com.yonyou.cloud.mw.MwLocator;
import com.yonyou.cloud.reqservice.IRemoteCallInfoManagerService;
import com.yonyou.cloud.reqservice.RemoteCallInfoManagerService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.util.StreamUtils;

public class DubboNamespaceHandlerTest
{
    /**
     * The tests depend on this being the same list that later registrations append to: clearing it
     * before each test and reading its size afterwards both rely on that.
     */
    private static final List<RemoteCallInfo> calls = ((RemoteCallInfoManagerService) MwLocator
        .lookup(IRemoteCallInfoManagerService.class)).getRemoteCalls();

    @BeforeClass
    public static void identity()
    {
        // Set before any context loads, so parsing can pick up this application's identity.
        System.setProperty("appCode", "app1");
        System.setProperty("providerId", "t01");
    }

    @Before
    public void clear()
    {
        calls.clear();
    }

    /** Loads dubbo-example.xml, its dubbo tags replaced by body when given. */
    private static GenericXmlApplicationContext load(String body) throws Exception
    {
        String xml = StreamUtils.copyToString(
            new ClassPathResource("dubbo-example.xml").getInputStream(), StandardCharsets.UTF_8);
        if (body != null)
        {
            // Everything from the first "<dubbo:" onward is replaced by the body plus "</beans>".
            // The example file must therefore hold at least one dubbo tag, with all its dubbo tags
            // last; with none, indexOf returns -1 and substring throws.
            xml = xml.substring(0, xml.indexOf("<dubbo:")) + body + "</beans>";
        }
        GenericXmlApplicationContext ctx = new GenericXmlApplicationContext();
        ctx.load(new ByteArrayResource(xml.getBytes(StandardCharsets.UTF_8)));
        // Parsing, and with it the recording of calls, happens in `refresh`.
        ctx.refresh();
        return ctx;
    }

    private static String call(int i)
    {
        RemoteCallInfo rci = calls.get(i);
        return rci.getAppCode() + "|" + rci.getClassName() + "|" + rci.getNameSpace();
    }

    @Test
    public void registersServiceAndReferenceAndNoopTagsMakeNoBean() throws Exception
    {
        // No bean definitions result, while two calls are recorded. The second carries app2 and
        // t02 rather than the system-property identity.
        assertEquals(0, load(null).getBeanDefinitionCount());
        assertEquals(2, calls.size());
        assertEquals("app1|demo.HelloService|t01", call(0));
        assertEquals("app2|demo.OrderService|t02", call(1));
    }

    @Test
    public void failedRegistrationIsLoggedWithItsCause() throws Exception
    {
        // `System.err` is swapped to capture the log and restored in finally, together with
        // appCode.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.clearProperty("appCode");
        System.setErr(new PrintStream(log, true, "UTF-8"));
        try
        {
            load(null);
        }
        finally
        {
            System.setErr(err);
            System.setProperty("appCode", "app1");
        }
        // `load` returned normally, so a failed registration is logged with its cause instead of
        // being thrown.
        assertEquals(0, calls.size());
        String logged = log.toString("UTF-8");
        assertTrue(logged, logged.contains("ERROR " + DubboBeanDefinitionParser.class.getName())
            && logged.contains("java.lang.NullPointerException"));
    }

    @Test
    public void refusesEachCheckedMistake() throws Exception
    {
        // Each body carries one mistake the parser must refuse: a missing interface, or a group
        // placeholder that is unresolved or not acceptable for that tag.
        String[] bodies = {"<dubbo:service group=\"${app.group}\"/>",
            "<dubbo:service interface=\"a.S\"/>",
            "<dubbo:service interface=\"a.S\" group=\"${none}\"/>",
            "<dubbo:reference interface=\"a.S\" group=\"${bad.group}\"/>",
            "<dubbo:reference interface=\"a.S\" group=\"${half.group}\"/>",
            "<dubbo:service interface=\"a.S\" group=\"${other.group}\"/>",
            "<dubbo:reference interface=\"a.S\" group=\"${app.group}\"/>"};
        for (String body : bodies)
        {
            load(body);
            // The body is used as the assertion message, which identifies the failing case.
            assertEquals(body, 0, calls.size());
        }
    }
}
