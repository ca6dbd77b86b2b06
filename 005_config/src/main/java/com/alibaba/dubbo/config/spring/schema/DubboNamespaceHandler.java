/*
 * Maps each Dubbo XML element name to a parser when Spring sets up the namespace. Only service and
 * reference get DubboBeanDefinitionParser, which checks them and registers remote calls.
 * Application, module, registry, monitor, provider, consumer, protocol and annotation get a parser
 * that ignores them, so no element yields a Spring bean.
 */
package com.alibaba.dubbo.config.spring.schema;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

/**
 * DubboNamespaceHandler
 */
public class DubboNamespaceHandler extends NamespaceHandlerSupport
{
    public void init()
    {
        registerBeanDefinitionParser("application",
            new NoopDubboBeanDefinitionParser());
        registerBeanDefinitionParser("module", new NoopDubboBeanDefinitionParser());
        registerBeanDefinitionParser("registry",
            new NoopDubboBeanDefinitionParser());
        registerBeanDefinitionParser("monitor",
            new NoopDubboBeanDefinitionParser());
        registerBeanDefinitionParser("provider",
            new NoopDubboBeanDefinitionParser());
        registerBeanDefinitionParser("consumer",
            new NoopDubboBeanDefinitionParser());
        registerBeanDefinitionParser("protocol",
            new NoopDubboBeanDefinitionParser());
        
        registerBeanDefinitionParser("service",
            new DubboBeanDefinitionParser());
        registerBeanDefinitionParser("reference",
            new DubboBeanDefinitionParser());
        registerBeanDefinitionParser("annotation",
            new NoopDubboBeanDefinitionParser());
    }

}
