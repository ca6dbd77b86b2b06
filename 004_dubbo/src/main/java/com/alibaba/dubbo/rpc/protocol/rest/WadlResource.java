/*
 * Builds and serves a WADL description of one REST resource class with Jersey's WadlBuilder and
 * JAXB. The static get caches one instance per class and builds its description once. getWadl
 * points each resources element at the request's base URI plus the context path, then marshals the
 * description to formatted XML. getExternalGrammar returns the grammar content recorded under a
 * path. Both readers are synchronized because getWadl changes the shared description before
 * marshalling it.
 */
package com.alibaba.dubbo.rpc.protocol.rest;

import com.sun.research.ws.wadl.Application;
import com.sun.research.ws.wadl.Doc;
import com.sun.research.ws.wadl.Grammars;
import com.sun.research.ws.wadl.Include;
import com.sun.research.ws.wadl.Resources;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.core.UriInfo;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.glassfish.jersey.server.model.Resource;
import org.glassfish.jersey.server.wadl.WadlGenerator;
import org.glassfish.jersey.server.wadl.internal.ApplicationDescription;
import org.glassfish.jersey.server.wadl.internal.WadlBuilder;
import org.glassfish.jersey.server.wadl.internal.generators.WadlGeneratorJAXBGrammarGenerator;

/**
 * WADL (Web应用程序描述语言) 是REST应用程序的XML描述。其包含在所有REST服务内。
 *
 */
public class WadlResource {
    private static final ConcurrentHashMap<Class<?>, WadlResource> resourceCache = new ConcurrentHashMap<Class<?>, WadlResource>();
    private final Class<?> restfulClass;
    private ApplicationDescription applicationDescription;
    private WadlGenerator wadlGenerator;

    private WadlResource(Class<?> restfulClass) {
        this.restfulClass = restfulClass;
    }

    public static WadlResource get(Class<?> restfulClass) throws Exception {
        WadlResource resource = resourceCache.get(restfulClass);
        // Checks again under the lock and fills the instance before put, so other threads see
        // either no entry or a ready one. If building throws, nothing is cached and the next call
        // tries again.
        if (resource == null) { // lazy init map entry for best-effort concurrency.
            synchronized (resourceCache) {
                resource = resourceCache.get(restfulClass);
                if (resource == null) {
                    resource = new WadlResource(restfulClass);
                    resource.buildApplicationDescription();
                    resourceCache.put(restfulClass, resource);
                }
            }
        }
        return resource;
    }

    private void buildApplicationDescription() throws Exception {
        WadlGeneratorJAXBGrammarGenerator wadlGenerator = new WadlGeneratorJAXBGrammarGenerator();
        wadlGenerator.init();

        // Kept as a field because getWadl needs its required JAXB context path to marshal.
        this.wadlGenerator = wadlGenerator;

        Resource.Builder resourceBuilder = Resource.builder(restfulClass);

        Resource resource = resourceBuilder.build();

        WadlBuilder builder = new WadlBuilder(wadlGenerator, false, null);

        List<Resource> resources = new ArrayList<Resource>();
        resources.add(resource);

        this.applicationDescription = builder.generate(resources);

        // Must run after generate, since it reads the external metadata keys that generation
        // recorded.
        attachExternalGrammar();
    }

    private void attachExternalGrammar() {
        Application application = applicationDescription.getApplication();

        Grammars grammars = null;
        // Reuses the generated grammars element if present; otherwise creates and attaches one, so
        // includes always have a parent.
        if (application.getGrammars() != null) {
            grammars = application.getGrammars();
        } else {
            grammars = new Grammars();
            application.setGrammars(grammars);
        }
        for (String path : applicationDescription.getExternalMetadataKeys()) {
            Include include = new Include();

            // A key k becomes the relative href "application.wadl/k", and each include gets an
            // English doc titled "Generated".
            include.setHref("application.wadl/" + path);
            Doc doc = new Doc();
            doc.setLang("en");
            doc.setTitle("Generated");

            include.getDoc().add(doc);

            grammars.getInclude().add(include);
        }
    }

    public synchronized String getWadl(UriInfo uriInfo, String contextPath) throws JAXBException {

        Application application = applicationDescription.getApplication();

        // The base URI string and contextPath are joined as they are, with no separator added
        // between them.
        String base = uriInfo.getBaseUri()
                .toString() + contextPath;
        for (Resources resources : application.getResources()) {
            // This changes the cached Application shared by all callers, which is why getWadl is
            // synchronized.
            resources.setBase(base);
        }

        JAXBContext c;
        try {
            // Tries the thread context class loader first and falls back to this class's own
            // loader. A failure of the fallback propagates as JAXBException.
            c = JAXBContext.newInstance(wadlGenerator.getRequiredJaxbContextPath(),
                    Thread.currentThread()
                            .getContextClassLoader());
        } catch (Exception ex) {
            // fall back to this class's own class loader
            c = JAXBContext.newInstance(wadlGenerator.getRequiredJaxbContextPath(),
                    getClass().getClassLoader());
        }
        Marshaller marshaller = c.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        marshaller.marshal(application, os);
        // Decoded as UTF-8, the encoding the marshaller writes.
        return new String(os.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Returns the raw content of the external grammar for path, decoded as UTF-8.
     */
    public synchronized String getExternalGrammar(UriInfo uriInfo, String contextPath, String path) {

        // Looks up the grammar by the same path keys used in the include hrefs.
        ApplicationDescription.ExternalGrammar externalMetadata = applicationDescription.getExternalGrammar(path);

        return new String(externalMetadata.getContent(), StandardCharsets.UTF_8);
    }
}
