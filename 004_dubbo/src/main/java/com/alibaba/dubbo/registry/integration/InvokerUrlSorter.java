/*
 * Narrows the provider URLs a registry directory is about to turn into invokers: if any URL
 * carries zsmart.projectized=true, only those URLs are returned, otherwise the list comes back
 * unchanged. The after-refresh hook does nothing.
 */
package com.alibaba.dubbo.registry.integration;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class InvokerUrlSorter implements RegistryDirectoryListener{

	/**
	 * Entries are logged under the RegistryDirectory logger name.
	 */
	private static final Logger logger = LoggerFactory.getLogger(RegistryDirectory.class);
    
    private static final String ZSMART_PROJECTIZED = "zsmart.projectized";
    
	@Override
	public List<URL> beforeRefreshInvoker(List<URL> invokerUrls,
			RegistryDirectory<?> directory) {
		// Null, empty or single-URL lists are returned as is, without logging.
		if (invokerUrls == null || invokerUrls.size() < 2) {
			return invokerUrls;
		}
		List<URL> projectProviders = null;
		for (URL url : invokerUrls) {
			// A missing or unparsable parameter counts as false.
			boolean projectized = url.getParameter(ZSMART_PROJECTIZED, false);
			if (projectized) {
				if (projectProviders == null) {
					projectProviders = new ArrayList<URL>();
				}
				projectProviders.add(url);
			}
		}
		List<URL> resultList = null;
		// Example: of providers A and B(projectized=true) only [B] is kept; if neither is marked,
		// both stay.
		if (projectProviders != null && projectProviders.size() > 0) {
			resultList = projectProviders;
		} else {
			resultList = invokerUrls;
		}
		if (logger.isInfoEnabled()) {
			logger.info("Consumer=[" + directory.getUrl()
					+ "], acceptedProviderUrls=[" + resultList + "]");
		}
		return resultList;
	}

	@Override
	public void afterRefreshInvoker(List<URL> invokerUrls,
			RegistryDirectory<?> directory) {
	}
}
