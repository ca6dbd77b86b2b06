/*
 * Lets Dubbo's AbstractRegistryFactory create a KCommonRegistry for each registry URL.
 */
package com.alibaba.dubbo.registry.kregistrycenter;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.registry.Registry;
import com.alibaba.dubbo.registry.support.AbstractRegistryFactory;

public class KCommonRegistryFactory extends AbstractRegistryFactory {
	protected Registry createRegistry(URL url) {
		return new KCommonRegistry(url);
	}
}
