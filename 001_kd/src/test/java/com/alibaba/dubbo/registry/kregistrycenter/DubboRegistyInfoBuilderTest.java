/*
 * Checks how DubboRegistyInfoBuilder turns a service URL into registration paths under the root
 * parameter of the registry URL.
 */
package com.alibaba.dubbo.registry.kregistrycenter;

import com.alibaba.dubbo.common.URL;
import kd.bos.mservice.kregistrycenter.RegistrationInfo;
import org.junit.Test;

import static org.junit.Assert.*;

public class DubboRegistyInfoBuilderTest {

    @Test
    public void buildzkPaths() {
        System.setProperty("instance.id", "i1");
        DubboRegistyInfoBuilder builder = new DubboRegistyInfoBuilder(URL.valueOf("zookeeper://localhost:2181?root=/r/dubbo"));
        RegistrationInfo reg = builder.buildzk(URL.valueOf("dubbo://localhost:20880/a.Svc?group=g1&dynamic=false"));
        assertEquals("/a.Svc/g1/providers", reg.categoryPath);
        assertArrayEquals(new String[] { "/a.Svc/g1/providers" }, reg.categoriesPath);
        // The root comes from the registry URL and the instance id from the instance.id property,
        // and dynamic=false makes the node non-ephemeral.
        assertEquals("/r/dubbo i1 g1 false", reg.rootPath + " " + reg.instanceId + " " + reg.group + " " + reg.ephemeral);

        reg = builder.buildzk(URL.valueOf("dubbo://localhost:20880/a.Svc?category=routers,configurators"));
        // A category list stays joined in categoryPath but splits into one path per category.
        assertEquals("/a.Svc/routers,configurators", reg.categoryPath);
        assertArrayEquals(new String[] { "/a.Svc/routers", "/a.Svc/configurators" }, reg.categoriesPath);
        assertTrue(reg.ephemeral);

        reg = builder.buildzk(URL.valueOf("dubbo://localhost:20880/*?category=*"));
        assertEquals("/", reg.servicePath);
        // The wildcard interface gives service path "/", and category "*" expands to four paths.
        assertEquals(4, reg.categoriesPath.length);
    }
}
