/*
 * Decides whether each Spring service bean should be exported, letting beans marked "projectized"
 * win over plain beans that share the same group/interface/version key. Beans are recorded per key
 * by onApplicationContextSet, and contexts by that call or by a refresh event. beforeDoExport is
 * then asked before each export, and afterBeanExported records each successful export. A
 * projectized bean always proceeds and unexports any plain beans already exported under its key,
 * while a plain bean is refused if any registered sibling is projectized. All public methods are
 * synchronized on the one shared instance, which guards the plain HashMaps.
 */
package com.alibaba.dubbo.config.spring;

import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;
import com.alibaba.dubbo.common.utils.ConcurrentHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.event.ContextRefreshedEvent;

public class ServiceBeanContext {

    private static final Logger                             logger          = LoggerFactory.getLogger(ServiceBeanContext.class);

    /**
     * The only instance: the constructor is private and getDefaultContext hands out this object.
     */
    private static final ServiceBeanContext                 context         = new ServiceBeanContext();

    private ServiceBeanContext() {
    }

    public static ServiceBeanContext getDefaultContext() {
        return context;
    }

    /**
     * beforeDoExport throws unless the bean's context was added here first, by
     * onApplicationContextSet or by a refresh event.
     */
    private final Set<ApplicationContext>                   appContexts     = new ConcurrentHashSet<ApplicationContext>();

    /**
     * Every registered bean grouped by service key; registering the same bean twice lists it
     * twice.
     */
    private final Map<String, List<ServiceBean<?>>>         beansMap        = new HashMap<String, List<ServiceBean<?>>>();

    /**
     * Beans whose export succeeded; plain beans unexported by a projectized sibling are removed
     * from their list.
     */
    private final Map<String, List<ServiceBean<?>>>         exportedServices= new HashMap<String, List<ServiceBean<?>>>();

    public synchronized void onApplicationContextSet(ApplicationContext ctx,
                                                     ServiceBean<?> bean) {
        if (!appContexts.contains(ctx)) {
            appContexts.add(ctx);
        }
        // For group "g", interface "com.x.Foo" and version "1.0" the key is "g/com.x.Foo:1.0";
        // with no group or version it is just "com.x.Foo".
        String serviceKey = getServiceKey(bean);
        List<ServiceBean<?>> beanList = beansMap.get(serviceKey);
        if (beanList == null) {
            beanList = new ArrayList<ServiceBean<?>>();
            beansMap.put(serviceKey, beanList);
        }
        beanList.add(bean);
    }

    /**
     * Only a ContextRefreshedEvent registers anything, and the bean argument is not used.
     */
    public synchronized void onApplicationEvent(ApplicationEvent event,
                                                ServiceBean<?> bean) {
        if (event instanceof ContextRefreshedEvent) {
            ApplicationContext ctx = ((ContextRefreshedEvent) event)
                .getApplicationContext();
            if (!appContexts.contains(ctx)) {
                appContexts.add(ctx);
            }
        }
    }

    /**
     * Returns true if the caller should go on to export, false to skip it, and throws if the
     * bean's context is null or unregistered.
     */
    public synchronized boolean beforeDoExport(ServiceBean<?> serviceBean) {
        ApplicationContext ctx = serviceBean.getApplicationContext();
        if (ctx == null) {
            throw new RuntimeException("Context == null");
        }
        if (!appContexts.contains(ctx)) {
            throw new RuntimeException("Application conext not registed");
        }
        
        // A projectized bean does not need an entry in beansMap to proceed.
        if (isProjectizedService(serviceBean)) {
            String serviceKey = getServiceKey(serviceBean);
            List<ServiceBean<?>> exportedBeans = exportedServices.get(serviceKey);
            if (exportedBeans != null) {
                // 如果已经解脱过非项目化的服务，把非项目化的服务进行反脱
                Iterator<ServiceBean<?>> it = exportedBeans.iterator();
                while (it.hasNext()) {
                    ServiceBean<?> bean = it.next();
                    // An unexport failure is logged, and the plain bean then stays in the
                    // exported list.
                    if (!isProjectizedService(bean)) {
                        try {
                            bean.unexport();
                            it.remove();
                        } catch (Exception e) {
                            logger.error("Fail to unexport service,serviceky=[" + serviceKey + "]", e);
                        }
                    }
                }
            }
            return true;
        }
        String serviceKey = getServiceKey(serviceBean);
        // A plain bean must have been registered through onApplicationContextSet under the same
        // key.
        if (!beansMap.containsKey(serviceKey)) {
            throw new RuntimeException("sevicebean not registed");
        }
        List<ServiceBean<?>> siblings = beansMap.get(serviceKey);
        boolean findProjectizedService = false;
        // The list also holds the bean being checked, which is plain, so only other beans can set
        // the flag.
        for (ServiceBean<?> bean : siblings) {
            if (isProjectizedService(bean)) {
                findProjectizedService = true;
                break;
            }
        }
        if (findProjectizedService) {
            if (logger.isInfoEnabled()) {
                logger.info("find projectized service with the same servicekey,product "
                            + "service bean will not be exported,servicekey=[" + serviceKey + "]");
            }
            return false;
        }
        return true;
    }

    public synchronized void onExportInterrupted(ServiceBean<?> serviceBean) {
    }

    /**
     * A failed export is only logged and never recorded in exportedServices.
     */
    public synchronized void afterBeanExported(ServiceBean<?> serviceBean,
                                               boolean isExportFail) {
        String serviceKey = getServiceKey(serviceBean);
        if (isExportFail) {
            if (logger.isInfoEnabled()) {
                logger.info("Fail to export service,serviceky=[" + serviceKey
                            + "],serviceBean=[" + serviceBean + "]");
            }
        } else {
            List<ServiceBean<?>> beanList = exportedServices.get(serviceKey);
            if (beanList == null) {
                beanList = new ArrayList<ServiceBean<?>>();
                exportedServices.put(serviceKey, beanList);
            }
            beanList.add(serviceBean);
        }
    }

    private String getServiceKey(ServiceBean<?> serviceBean) {
        String intf = serviceBean.getInterface();
        // An interface that is null or only whitespace maps to a placeholder, so such beans share
        // one key; group and version are skipped only when null or empty, without trimming.
        if (intf == null || intf.trim().length() == 0) {
            intf = "__dummy_intf__";
        }
        String version = serviceBean.getVersion();
        String group = serviceBean.getGroup();
        StringBuilder buffer = new StringBuilder();
        if (group != null && group.length() > 0) {
            buffer.append(group).append("/");
        }
        buffer.append(intf);
        if (version != null && version.length() > 0) {
            buffer.append(":").append(version);
        }
        return buffer.toString();
    }
    
    private boolean isProjectizedService(ServiceBean<?> serviceBean) {
        boolean isProjectizedService = false;
        Map<String, String> params = serviceBean.getParameters();
        if (params != null) {
            String projectized = params.get("zsmart.projectized");
            // The comparison is case-sensitive: only the exact value "true" marks a bean as
            // projectized.
            if (projectized != null && projectized.equals(Boolean.TRUE.toString())) {
                isProjectizedService = true;
            }
        }
        return isProjectizedService;
    }
}
