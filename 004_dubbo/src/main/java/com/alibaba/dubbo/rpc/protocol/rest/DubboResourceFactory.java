package com.alibaba.dubbo.rpc.protocol.rest;

import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.Path;

import org.jboss.resteasy.spi.HttpRequest;
import org.jboss.resteasy.spi.HttpResponse;
import org.jboss.resteasy.spi.ResourceFactory;
import org.jboss.resteasy.spi.ResteasyProviderFactory;
import org.jboss.resteasy.util.GetRestful;

/**
 * Hands RESTEasy the one instance Dubbo exported. Each factory RESTEasy registers is kept by its
 * resource class, so the WADL dispatcher can find the resource a request names.
 */
public class DubboResourceFactory implements ResourceFactory {

    private static final String APPLICATION_WADL = "application.wadl";

    private static final ConcurrentHashMap<Class<?>, DubboResourceFactory> deployed = new ConcurrentHashMap<Class<?>, DubboResourceFactory>();

    private Object resourceInstance;
    private Class scannableClass;
    private String contextPath = "";

    public DubboResourceFactory(Object resourceInstance, Class scannableClass) {
        this.resourceInstance = resourceInstance;
        this.scannableClass = scannableClass;
    }

    /**
     * The part of path before application.wadl ends with the @Path of a deployed resource; what
     * comes ahead of it is the context path the resource is served under. Example: for
     * "/ctx/demo/application.wadl" and @Path("demo"), the context path is "ctx/".
     */
    public static DubboResourceFactory matchWadl(String path) {
        String named = trim(path.substring(0, path.lastIndexOf(APPLICATION_WADL)));
        for (DubboResourceFactory factory : deployed.values()) {
            String resourcePath = trim(factory.getRestfulClass().getAnnotation(Path.class).value());
            if (named.equals(resourcePath) || named.endsWith("/" + resourcePath)) {
                DubboResourceFactory match = new DubboResourceFactory(factory.resourceInstance, factory.scannableClass);
                match.contextPath = named.substring(0, named.length() - resourcePath.length());
                return match;
            }
        }
        throw new IllegalArgumentException("No resource deployed for " + path);
    }

    private static String trim(String path) {
        return path.replaceAll("^/+|/+$", "");
    }

    public Class<?> getRestfulClass() {
        return GetRestful.getRootResourceClass(scannableClass);
    }

    public String getContextPath() {
        return contextPath;
    }

    public Object createResource(HttpRequest request, HttpResponse response, ResteasyProviderFactory factory) {
        return resourceInstance;
    }

    public Class<?> getScannableClass() {
        return scannableClass;
    }

    public void registered(ResteasyProviderFactory factory) {
        deployed.put(getRestfulClass(), this);
    }

    public void requestFinished(HttpRequest request, HttpResponse response, Object resource) {
    }

    public void unregistered() {
        deployed.remove(getRestfulClass(), this);
    }
}
