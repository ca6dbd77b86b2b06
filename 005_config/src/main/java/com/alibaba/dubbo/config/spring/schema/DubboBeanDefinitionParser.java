/*
 * Validates each Dubbo service or reference XML element against application.properties and
 * registers it as a remote call with the middleware, without producing a Spring bean. The static
 * block loads application.properties once from the classpath root into propConfig. parse then
 * reads the interface and group attributes and resolves the group placeholder to an
 * appCode@providerId value. It then checks direction: a reference must point to another app, and a
 * service must point to the current one as given by AppRuntimeEnvironment. Only when every check
 * passes is a RemoteCallInfo handed to IRemoteCallInfoManagerService; each failure is logged and
 * parsing goes on.
 */
package com.alibaba.dubbo.config.spring.schema;

import com.yonyou.cloud.bean.RemoteCallInfo;
import com.yonyou.cloud.middleware.AppRuntimeEnvironment;
import com.yonyou.cloud.mw.MwLocator;
import com.yonyou.cloud.reqservice.IRemoteCallInfoManagerService;
import com.yonyou.cloud.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.context.annotation.Configuration;
import org.w3c.dom.Element;

/**
 * DubboBeanDefinitionParser.解析dubbo的service/reference节点, 校验group配置并注册RPC调用信息
 */
@Configuration
public class DubboBeanDefinitionParser implements BeanDefinitionParser
{
    /** slf4j日志记录器. */
    private static final Logger logger =
        LoggerFactory.getLogger(DubboBeanDefinitionParser.class);

    private static final String KEY_REFERENCE = "reference";

    private static final String KEY_SERVICE = "service";

    private static final String DELIMITER = "@";

    /**
     * Stays null when application.properties is absent, which makes every later parse call log and
     * return at once.
     */
    private static Properties propConfig = null;

    static
    {
        InputStream is =
            DubboBeanDefinitionParser.class.getClassLoader()
                .getResourceAsStream("application.properties");
        if (null != is)
        {
            propConfig = new Properties();
            // Try-with-resources closes the stream even if load fails; on failure propConfig is
            // still non-null, so later group lookups simply find nothing that was not read.
            try (InputStream resource = is)
            {
                propConfig.load(resource);
            }
            catch (IOException e)
            {
                logger.error(
                    "请检查CLASSPATH根路径下的application.properties文件, 读取此文件异常, ",
                    e);
            }
        }
        else
        {
            logger.error("请在CLASSPATH根路径下配置application.properties文件.");
        }
    }

    public BeanDefinition parse(Element element, ParserContext parserContext)
    {
        if (null == propConfig)
        {
            logger.error("请在CLASSPATH根路径下配置application.properties文件.");
            return null;
        }

        try
        {
            String interfaceName = element.getAttribute("interface");
            String groupPlaceHolder = element.getAttribute("group");

            // Built only for log messages, e.g. <dubbo:reference interface="x.Api"
            // group="${app.group}"/>; after the lookup the placeholder in it is swapped for the
            // resolved value.
            String nodeInfo = new StringBuilder("<").append(
                element.getNodeName()).append(" interface=\"").append(interfaceName)
                .append("\" group=\"").append(groupPlaceHolder).append(
                    "\"/>").toString();

            if (StringUtils.isBlank(interfaceName))
            {
                logger.error("请配置dubbo的interfaceName属性, 节点信息:{}",
                    nodeInfo);
                return null;
            }
            if (StringUtils.isBlank(groupPlaceHolder))
            {
                logger.error("请配置dubbo的group属性, 节点信息:{}", nodeInfo);
                return null;
            }

            // Strips every ${ and }, so "${app.group}" becomes the key app.group; a plain key
            // without braces is used as it stands.
            String groupKey =
                groupPlaceHolder.replace("${", "").replace("}", "");
            String groupVal = propConfig.getProperty(groupKey);
            if (StringUtils.isBlank(groupVal))
            {
                logger.error(
                        "请配置application.properties中的属性:{}及属性值, 节点信息:{}",
                        groupKey, nodeInfo);
                return null;
            }

            //替换group的占位属性
            nodeInfo=nodeInfo.replace(groupPlaceHolder, groupVal);
            
            // String.split drops trailing empty parts, so "app@" yields one part and "a@b@c"
            // three, and both are rejected; "@t1" yields an empty first part that the blank check
            // below catches.
            String[] appCodeProviderId = groupVal.split(DELIMITER);
            if (null == appCodeProviderId || appCodeProviderId.length != 2)
            {
                logger.error(
                    "application.properties中的属性:{}及属性值:{}格式不正确,"
                        + "正确的格式应该为:appCode@租户ID, 节点信息:{}", new Object[] {groupKey, groupVal,
                    nodeInfo});
                return null;
            }

            String appCode = appCodeProviderId[0];
            String providerId = appCodeProviderId[1];

            if (StringUtils.isBlank(appCode) || StringUtils.isBlank(providerId))
            {
                logger.error(
                    "application.properties中的属性:{}及属性值:{}格式不正确,"
                        + "正确的格式应该为:appCode@租户ID, 节点信息:{}", new Object[] {groupKey, groupVal,
                    nodeInfo});
                return null;
            }

            // The trimmed parts go into the RemoteCallInfo, but the self check below compares the
            // untrimmed groupVal.
            appCode = appCode.trim();
            providerId = providerId.trim();

            String currAppPid =
                new StringBuilder(AppRuntimeEnvironment.getAppCode()).append(
                    DELIMITER).append(
                    AppRuntimeEnvironment.getProviderId()).toString();
            // Example: a runtime appCode of app1 and providerId of t1 give app1@t1. A group value
            // of "app1@t1" matches, while "app1 @t1" does not, although its trimmed parts would.
            boolean isSelfApi = currAppPid.equals(groupVal);

            // Elements with any other local name skip the direction check and go straight to
            // registration.
            if (KEY_REFERENCE.equals(element.getLocalName()))
            {// 调用其他项目的接口
                if (isSelfApi)
                {
                    logger.error(
                        "声明调用其他项目的接口, 但此接口的group值却指向调用本项目:{}, 节点信息:{}, 请注意不要忽略配置文件中的空格.",
                        currAppPid, nodeInfo);
                    return null;
                }
            }
            else if (KEY_SERVICE.equals(element.getLocalName()))
            { // 对外发布的服务接口
                if (!isSelfApi)
                {
                    logger.error(
                        "对外发布的服务接口group信息应该和本项目({})一致, 节点信息:{}, 请注意不要忽略配置文件中的空格.",
                        currAppPid, nodeInfo);
                    return null;
                }
            }

            RemoteCallInfo rci = new RemoteCallInfo();
            rci.setAppCode(appCode);
            rci.setClassName(interfaceName);
            rci.setNameSpace(providerId);

            // 注册RPC调用
            IRemoteCallInfoManagerService remoteCallInfoService =
                MwLocator.lookup(IRemoteCallInfoManagerService.class);
            // The service is looked up on every parse call; an exception from the lookup or from
            // regRemoteCall is caught below and only logged.
            remoteCallInfoService.regRemoteCall(rci);
            logger.error(isSelfApi ? "已对外发布本项目服务, 节点信息:{}"
                : "已注册RPC调用Bean, 节点信息:{}", nodeInfo);
        }
        catch (Exception e)
        {
            logger.error("微服务框架解析dubbo配置文件异常", e);
        }

        // Returned on every path, so Spring registers no bean definition for service or reference
        // elements; their only effect is the remote call registration.
        return null;
    }
}
