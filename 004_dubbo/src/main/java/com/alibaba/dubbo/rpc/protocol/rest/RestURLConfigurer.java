/*
 * Keeps a static per-service-key list of extra name/value parameters, registered through
 * addUrlExtension. configureProviderUrl appends them to any provider URL with a matching service
 * key. Because the map is static, every instance shares it. A registration only affects URLs
 * configured after it.
 */
package com.alibaba.dubbo.rpc.protocol.rest;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.URLConfigurer;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * RestProtocol使用的urlconfig。
 * 当使用RestProtocol发布dubbo服务时，调用configureProviderUrl()来修改URL并在RegistryProtocol中注册URL。
 * addUrlExtension()用于在注册表中注册URL的新参数。
 * 这些信息将由RestProtocol通过RegistryProtocol.getProviderUrl()使用，这是发布URL。
 * 当rest消费者接收到REST服务提供程序URL时，所有参数都将被添加到URL，它们将被用Resteasy API调用。
 *
 */

public class RestURLConfigurer implements URLConfigurer {
    private static final ConcurrentHashMap<String, List<UrlParameter>> serviceKeys = new ConcurrentHashMap<String, List<UrlParameter>>();

    public static void addUrlExtension(String serviceKey, UrlParameter extension) {
        List<UrlParameter> extensions = serviceKeys.get(serviceKey);
        // Checks again under the lock, so two first registrations for the same key share one list.
        // The Vector synchronizes concurrent adds to that list.
        if (extensions == null) { // lazy init map entry for best-effort concurrency.
            synchronized (serviceKeys) {
                extensions = serviceKeys.get(serviceKey);
                if (extensions == null) {
                    extensions = new Vector<UrlParameter>();
                    serviceKeys.put(serviceKey, extensions);
                }
            }
        }
        extensions.add(extension);
    }

    @Override
    public URL configureProviderUrl(URL url) {
        List<UrlParameter> extensions = serviceKeys.get(url.getServiceKey());
        if (extensions != null) {
            for (UrlParameter parameter : extensions) {
                // Parameters are added in registration order. addParameter returns a new URL, so
                // the result is reassigned.
                url = url.addParameter(parameter.name, parameter.value);
            }
        }
        return url;
    }

    public static class UrlParameter {
        public String name;
        public String value;
    }
}
