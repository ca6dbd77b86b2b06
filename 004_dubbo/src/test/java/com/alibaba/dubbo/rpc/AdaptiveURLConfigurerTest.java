/*
 * Tests that the adaptive `URLConfigurer` adds the parameters registered through
 * `RestURLConfigurer.addUrlExtension` to rest provider URLs whose service key matches, and returns
 * every other URL as the very same instance. The registration is static, so it stays in place for
 * anything else running in the same JVM.
 */
package com.alibaba.dubbo.rpc;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.rpc.protocol.rest.RestURLConfigurer;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class AdaptiveURLConfigurerTest {

    @Test
    public void restUrlsGetTheirServiceKeysParameters() {
        RestURLConfigurer.UrlParameter parameter = new RestURLConfigurer.UrlParameter();
        parameter.name = "contextPath";
        parameter.value = "ctx";
        // The key has the form group/interface:version, which matches the URL below built from
        // group=g and version=1.0.
        RestURLConfigurer.addUrlExtension("g/x.Svc:1.0", parameter);
        URLConfigurer configurer = ExtensionLoader.getExtensionLoader(URLConfigurer.class).getAdaptiveExtension();

        URL rest = URL.valueOf("rest://127.0.0.1:8080/x.Svc?group=g&version=1.0");
        assertEquals("ctx", configurer.configureProviderUrl(rest).getParameter("contextPath"));
        URL otherKey = URL.valueOf("rest://127.0.0.1:8080/x.Svc");
        // Without group and version the service key differs, so nothing is added and the instance
        // is returned unchanged.
        assertSame(otherKey, configurer.configureProviderUrl(otherKey));
        URL dubbo = URL.valueOf("dubbo://127.0.0.1:20880/x.Svc?group=g&version=1.0");
        // A matching key under the dubbo protocol is left alone too, because only rest URLs are
        // configured.
        assertSame(dubbo, configurer.configureProviderUrl(dubbo));
        try {
            // The adaptive extension cannot pick an implementation without a URL, so null is
            // rejected with `IllegalArgumentException`.
            configurer.configureProviderUrl(null);
            throw new AssertionError("null url accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
