/*
 * Builds a Spring context from dubbo-example.xml and prints each remote call recorded by the
 * service that `MwLocator` returns, then the context's bean count. The calls are read after the
 * context has been built.
 */
package com.alibaba.dubbo.config.spring.schema;

import com.yonyou.cloud.bean.RemoteCallInfo;
import com.yonyou.cloud.mw.MwLocator;
import com.yonyou.cloud.reqservice.IRemoteCallInfoManagerService;
import com.yonyou.cloud.reqservice.RemoteCallInfoManagerService;

import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * Loads dubbo-example.xml as this application (-DappCode=app1 -DproviderId=t01) and prints the
 * remote calls the middleware got.
 */
public class DubboNamespaceExample
{
    public static void main(String[] args)
    {
        GenericXmlApplicationContext ctx =
            new GenericXmlApplicationContext("classpath:dubbo-example.xml");
        // The lookup is cast to the concrete `RemoteCallInfoManagerService` because
        // `getRemoteCalls` is called on that type.
        for (RemoteCallInfo rci : ((RemoteCallInfoManagerService) MwLocator
            .lookup(IRemoteCallInfoManagerService.class)).getRemoteCalls())
        {
            System.out.println("registered " + rci.getClassName() + " -> "
                + rci.getAppCode() + "@" + rci.getNameSpace());
        }
        System.out.println("beans in context: " + ctx.getBeanDefinitionCount());
        ctx.close();
    }
}
