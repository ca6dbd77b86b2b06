/*
 * Callbacks around a RegistryDirectory invoker refresh; beforeRefreshInvoker returns a URL list,
 * which implementations such as InvokerUrlSorter may narrow.
 */
package com.alibaba.dubbo.registry.integration;

import com.alibaba.dubbo.common.URL;

import java.util.List;

public interface RegistryDirectoryListener {

	List<URL> beforeRefreshInvoker(List<URL> invokerUrls, RegistryDirectory<?> directory);
	
	void afterRefreshInvoker(List<URL> invokerUrls, RegistryDirectory<?> directory);

}
