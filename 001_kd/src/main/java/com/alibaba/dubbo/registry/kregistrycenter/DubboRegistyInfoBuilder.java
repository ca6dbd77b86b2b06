/*
 * Turns a Dubbo URL into a RegistrationInfo for a registry center that stores services under
 * slash-separated paths. buildzk fills the shared fields from the URL and the current instance. It
 * then adds the service path, the category paths and the full URL string. The root path, backup
 * address and credentials come from the registry URL given at construction.
 */
package com.alibaba.dubbo.registry.kregistrycenter;

import com.alibaba.dubbo.common.URL;

import kd.bos.instance.Instance;
import kd.bos.mservice.kregistrycenter.BaseRegistrationInfo;
import kd.bos.mservice.kregistrycenter.RegistrationInfo;

public class DubboRegistyInfoBuilder {

	/**
	 * Registry address that supplies the root parameter, backup address, username and password of
	 * every RegistrationInfo built here.
	 */
	private URL registryUrl;
	private static final String baseDir = "/";
	private static final String[] anyCategories = new String[] { "providers", "consumers", "routers", "configurators" };

	public DubboRegistyInfoBuilder(URL registryUrl) {
		this.registryUrl = registryUrl;
	}

	public RegistrationInfo buildzk(URL url) {
		RegistrationInfo reg = new RegistrationInfo(url.getParameters());
		this.buildCommon(reg, url);
		reg.setServicePath(this.toServicePath(url));
		reg.categoryPath = this.toCategoryPath(url);
		reg.categoriesPath = this.toCategoriesPath(url);
		reg.fullUrl = url.toFullString();

		reg.setRootPath(this.registryUrl.getParameter("root"));
		reg.withRegistryUrl(this.registryUrl.getBackupAddress(), this.registryUrl.getUsername(),
				this.registryUrl.getPassword());

		return reg;
	}

	private void buildCommon(BaseRegistrationInfo reg, URL url) {
		reg.setProtocol(url.getProtocol());
		reg.setHost(url.getHost());
		reg.setPort(url.getPort());
		reg.setClusterName(Instance.getClusterName());
		reg.setEnable(true);
		reg.setGroup(url.getParameter("group"));
		reg.setServiceInterface(url.getServiceInterface());
		reg.setInstanceId(Instance.getInstanceId());
		// Ephemeral unless the URL sets dynamic to false; an absent parameter counts as true.
		reg.setEphemeral(url.getParameter("dynamic", true));
		reg.setIdentityString(url.toIdentityString());
		reg.setServiceKey(url.getServiceKey());
	}

	/**
	 * For interface com.x.Foo and group g this returns /com.x.Foo/g; without a group, /com.x.Foo;
	 * for the wildcard interface *, just /.
	 */
	private String toServicePath(URL url) {
		String name = url.getServiceInterface();
		if ("*".equals(name)) {
			return baseDir;
		}
		String group = url.getParameter("group");
		if (group != null && group.length() > 0) {
			return baseDir + URL.encode(name) + "/" + group;
		}
		return baseDir + URL.encode(name);
	}

	private String toCategoryPath(URL url) {
		// Category defaults to providers, giving /com.x.Foo/g/providers in the example above.
		return toServicePath(url) + "/" + url.getParameter("category", "providers");
	}

	private String[] toCategoriesPath(URL url) {
		String[] categories;
		// A category of * expands to all four categories, one path each.
		if ("*".equals(url.getParameter("category"))) {
			categories = anyCategories;
		} else {
			categories = url.getParameter("category", new String[] { "providers" });
		}
		String[] paths = new String[categories.length];
		for (int i = 0; i < categories.length; i++) {
			paths[i] = toServicePath(url) + "/" + categories[i];
		}
		return paths;
	}

}
