package kd.bos.mservice.rpc.dubbo;

import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.model.ApplicationModel;
import com.alibaba.dubbo.config.model.ProviderModel;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives the implementations exported in this JVM and the Dubbo references the proxies call. A
 * reference is built once per key from the settings of DubboRegistryConfigs; an interface that
 * can't be loaded gives null, which is not cached. A reference whose get() threw or gave null is
 * not handed out again: the next call for its key builds a fresh one.
 */
public class DubboBeanManager {
	private static ConcurrentHashMap<String, ReferenceConfig> referenceMap = new ConcurrentHashMap<String, ReferenceConfig>();

	public static <T> T getLocalServiceInstance(Class<T> clazz) {
		return getLocalServiceInstance(clazz, null);
	}

	/**
	 * The provider model is keyed as Dubbo's service key, for example "fi/a.Svc" for app id "fi".
	 */
	public static <T> T getLocalServiceInstance(Class<T> clazz, String appId) {
		ProviderModel model = ApplicationModel.getProviderModel((appId == null ? "" : appId + "/") + clazz.getName());
		return model == null ? null : (T) model.getServiceInstance();
	}

	public static ReferenceConfig getReferenceConfig(String interfaceName) {
		return referenceMap.computeIfAbsent(interfaceName, k -> createReferenceConfig(k, interfaceName, "dubbo"));
	}

	/**
	 * The app id is the group; "rpc" takes the dubbo settings, any other protocol its own.
	 */
	public static ReferenceConfig getReferenceConfigWithPrototol(String interfaceName, String appId, String prototol) {
		String protocol = "rpc".equals(prototol) ? "dubbo" : prototol;
		return referenceMap.computeIfAbsent(interfaceName + ":" + appId + ":" + protocol, k -> {
			ReferenceConfig config = createReferenceConfig(k, interfaceName, protocol);
			if (config != null) {
				config.setGroup(appId);
				config.setProtocol(protocol);
			}
			return config;
		});
	}

	public static ReferenceConfig getReferenceConfigEndpoint(String interfaceName, String ip, String port) {
		return referenceMap.computeIfAbsent(interfaceName + "_" + ip + "_" + port, k -> {
			ReferenceConfig config = createReferenceConfig(k, interfaceName, "dubbo");
			if (config != null) {
				config.setUrl("dubbo://" + ip + ":" + port);
			}
			return config;
		});
	}

	private static ReferenceConfig createReferenceConfig(String key, String interfaceName, String protocol) {
		Class<?> clazz;
		try {
			clazz = Class.forName(interfaceName, true, Thread.currentThread().getContextClassLoader());
		} catch (ClassNotFoundException e) {
			return null;
		}
		DubboRegistryConfigs configs = DubboRegistryConfigs.getDubboRegistryConfigs(protocol);
		ReferenceConfig config = new Reference(key);
		config.setApplication(configs.getApplicationConfig());
		config.setConsumer(configs.getConsumerConfig());
		config.setRegistries(configs.getRegistryConfigs());
		config.setInterface(clazz);
		return config;
	}

	/**
	 * Leaves the map and is destroyed when get() throws or gives null, as Dubbo's ReferenceConfig
	 * then stays spent. Its simple name keeps Dubbo's "dubbo.reference." property prefix.
	 */
	private static class Reference extends ReferenceConfig<Object> {
		private final String key;

		Reference(String key) {
			this.key = key;
		}

		@Override
		public synchronized Object get() {
			Object ref = null;
			try {
				ref = super.get();
			} finally {
				if (ref == null) {
					referenceMap.remove(key, this);
					destroy();
				}
			}
			return ref;
		}
	}
}
