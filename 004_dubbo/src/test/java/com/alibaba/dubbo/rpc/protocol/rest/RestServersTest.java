/*
 * Tests the REST protocol's servers over real HTTP on ports that `NetUtils` reports as free.
 * `exportAndGet` exports `DemoImpl` through a `ServiceConfig` with a chosen server and fetches one
 * greeting. The Undertow test deploys the same resource at root and under a context path. The
 * dispatcher test puts a `ZHttpServletDispatcher` behind a Tomcat-bound server and checks WADL,
 * schema, not-found and resource answers. Every test releases its server in a finally block.
 */
package com.alibaba.dubbo.rpc.protocol.rest;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.alibaba.dubbo.remoting.http.HttpServer;
import com.alibaba.dubbo.remoting.http.servlet.ServletManager;
import com.alibaba.dubbo.remoting.http.tomcat.TomcatHttpBinder;

import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Scanner;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.xml.bind.annotation.XmlRootElement;

import org.jboss.resteasy.spi.ResteasyDeployment;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class RestServersTest {

    /**
     * A JAX-RS resource with two routes: demo/hello/{name} as plain text and demo/item as XML.
     */
    @Path("demo")
    public interface Demo {
        @GET
        @Path("hello/{name}")
        @Produces("text/plain")
        String hello(@PathParam("name") String name);

        @GET
        @Path("item")
        @Produces("application/xml")
        Item item();
    }

    /**
     * Being a JAXB root element, with the default name "item", is what the check on the xsd0.xsd
     * grammar looks for.
     */
    @XmlRootElement
    public static class Item {
        public String name;
    }

    public static class DemoImpl implements Demo {
        public String hello(String name) {
            return "hello " + name;
        }

        public Item item() {
            return new Item();
        }
    }

    /**
     * The \A delimiter makes `next()` return the whole body as one token. An empty body would
     * throw `NoSuchElementException`, and a 404 surfaces from `openStream` as
     * `FileNotFoundException`.
     */
    static String get(String url) throws Exception {
        try (Scanner in = new Scanner(new java.net.URL(url).openStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }

    /**
     * The server name doubles as the greeting's name, so the reply shows which server answered.
     * Unexporting in finally frees the port even when the request fails.
     */
    static String exportAndGet(String server) throws Exception {
        int port = NetUtils.getAvailablePort();
        ProtocolConfig protocol = new ProtocolConfig("rest", port);
        protocol.setServer(server);
        ServiceConfig<Demo> service = new ServiceConfig<Demo>();
        service.setApplication(new ApplicationConfig("rest-test"));
        // `NO_AVAILABLE` lets the export proceed without any registry.
        service.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
        service.setProtocol(protocol);
        service.setInterface(Demo.class);
        service.setRef(new DemoImpl());
        service.export();
        try {
            return get("http://localhost:" + port + "/demo/hello/" + server);
        } finally {
            service.unexport();
        }
    }

    @Test
    public void nettyServesDubboRestProvider() throws Exception {
        assertEquals("hello netty", exportAndGet("netty"));
    }

    @Test
    public void tomcatBinderServesDubboRestProvider() throws Exception {
        assertEquals("hello tomcat", exportAndGet("tomcat"));
    }

    @Test
    public void undertowDeploysAtRootAndUnderContextPath() throws Exception {
        int port = NetUtils.getAvailablePort();
        String base = "http://localhost:" + port;
        UndertowServer server = new UndertowServer();
        server.start(URL.valueOf("rest://localhost:" + port));
        try {
            // The same interface is deployed twice, once at root and once under "ctx", on the one
            // server.
            server.deploy(Demo.class, new DemoImpl(), "");
            server.deploy(Demo.class, new DemoImpl(), "ctx");
            assertEquals("hello root", get(base + "/demo/hello/root"));
            assertEquals("hello ctx", get(base + "/ctx/demo/hello/ctx"));
            server.undeploy(Demo.class);
            // After `undeploy(Demo.class)` the root path must answer 404, which `get` reports as
            // `FileNotFoundException`.
            assertThrows(FileNotFoundException.class, () -> get(base + "/demo/hello/root"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void dispatcherAnswersWadlGrammarNotFoundAndResources() throws Exception {
        int port = NetUtils.getAvailablePort();
        String base = "http://localhost:" + port + "/ctx/";
        ResteasyDeployment deployment = new ResteasyDeployment();
        deployment.start();
        // Registering the resource factory with prefix "ctx" puts the demo routes under /ctx/.
        deployment.getRegistry().addResourceFactory(new DubboResourceFactory(new DemoImpl(), Demo.class), "ctx");
        final ZHttpServletDispatcher dispatcher = new ZHttpServletDispatcher(deployment);
        // Each request the Tomcat binder receives is handed to the dispatcher. The cast selects
        // the `ServletRequest` overload of `service`.
        HttpServer server = new TomcatHttpBinder().bind(URL.valueOf("http://localhost:" + port),
                (request, response) -> dispatcher.service((javax.servlet.ServletRequest) request, response));
        try {
            final ServletContext context = ServletManager.getInstance().getServletContext(port);
            // The deployment is put into the port's servlet context before `init`, because that
            // context is what `init` is given through the `ServletConfig`.
            context.setAttribute(ResteasyDeployment.class.getName(), deployment);
            // A minimal `ServletConfig` with no init parameters; only the name and the context are
            // supplied.
            dispatcher.init(new ServletConfig() {
                public String getServletName() {
                    return "dispatcher";
                }

                public ServletContext getServletContext() {
                    return context;
                }

                public String getInitParameter(String name) {
                    return null;
                }

                public Enumeration<String> getInitParameterNames() {
                    return Collections.emptyEnumeration();
                }
            });

            String wadl = get(base + "demo/application.wadl");
            // The resources base must be the full request URL up to and including /ctx/.
            assertTrue(wadl, wadl.contains("<resources base=\"" + base + "\">"));
            assertTrue(wadl, wadl.contains("path=\"demo\"") && wadl.contains("href=\"application.wadl/xsd0.xsd\""));
            assertTrue(get(base + "demo/application.wadl/xsd0.xsd").contains("name=\"item\""));
            // An unknown resource still returns a normal body rather than an error status, since
            // `get` would otherwise throw.
            assertEquals("Oops! the requested resource is not found!", get(base + "nope/application.wadl"));
            assertEquals("hello x", get(base + "demo/hello/x"));
        } finally {
            server.close();
        }
    }
}
