/*
 * Turns a service interface into an object that can be called. When local lookup is allowed, an
 * in-process implementation is preferred; otherwise a cached ProxyFactory proxy is returned. The
 * static block decides once whether local lookup is allowed. On a debug instance it always is.
 * Otherwise dubbo.service.lookup.local decides, and when that property is unset a JDWP agent
 * switches it off. lookup and lookupHttp force the appId to "debug" in debug mode. When local
 * lookup is on, their result is wrapped by LocalDebugProxy.
 */
package kd.bos.mservice.rpc.dubbo;

import com.alibaba.dubbo.config.ReferenceConfig;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.debug.DebugUtil;
import kd.bos.mservice.rpc.dubbo.debug.LocalDebugProxy;
import kd.bos.mservice.spi.rpc.MServiceLookup;
import kd.bos.util.AppUtils;

public class DubboServiceLookup implements MServiceLookup {
	private static final Log log = LogFactory.getLog(DubboServiceLookup.class);
	private static ErrorCode errorCode = new ErrorCode("DubboServiceLookup", "%s");

	private static ConcurrentHashMap<String, Object> appIdInstanceMap = new ConcurrentHashMap<String, Object>();

	private static ConcurrentHashMap<String, Object> hostInstanceMap = new ConcurrentHashMap<String, Object>();

	private static boolean debugInstance = false;
	private static boolean canLookupLocal = true;

	static {
		debugInstance = Instance.isDebugInstance();
		if (debugInstance) {
			canLookupLocal = true;
		} else {
			try {
				String localLookup = System.getProperty("dubbo.service.lookup.local");
				if (localLookup == null) {
					// a JDWP agent means a debugger is attached, so local lookup is disabled
					List<String> args = ManagementFactory.getRuntimeMXBean().getInputArguments();
					for (String arg : args) {
						if (arg.startsWith("-agentlib:jdwp")) {
							canLookupLocal = false;
							break;
						}
					}
				} else {
					canLookupLocal = Boolean.parseBoolean(localLookup);
				}
			} catch (Exception | Error e) {
				log.warn(e);
			}
		}
	}

	public static boolean getCanlooluplocal() {
		return canLookupLocal;
	}

	public static ErrorCode getErrorCode() {
		return errorCode;
	}

	/**
	 * Used when the app is neither split nor deployed alone. It returns null if no reference
	 * config exists for the interface. The key ends in "_", so it does not collide with the
	 * colon-separated keys that doLookupImpl puts in the same map.
	 */
	private <T> T lookupNotAppSplit(final Class<T> clazz) {
		if (canLookupLocal) {
			T bean = DubboBeanManager.getLocalServiceInstance(clazz);
			if (bean != null) {
				return bean;
			}
		}
		ReferenceConfig config = DubboBeanManager.getReferenceConfig(clazz.getName());
		if (config == null) {
			return null;
		}

		String key = clazz.getName() + '_';
		return (T) appIdInstanceMap.computeIfAbsent(key, k -> ProxyFactory.createProxyNoAppId(clazz));
	}

	@Override
	public <T> T lookup(final Class<T> clazz, String appId) {
		boolean debugMode = DebugUtil.isDebugMode();
		if (debugMode || debugInstance) {
			appId = "debug";
		}

		T obj = doLookupImpl(clazz, appId, "rpc", "javaobj");
		if (canLookupLocal) {
			obj = LocalDebugProxy.debugProxy(clazz, obj);
		}
		return obj;
	}

	@Override
	public <T> T lookupHttp(final Class<T> clazz, String appId, String dataCodecType) {
		boolean debugMode = DebugUtil.isDebugMode();
		if (debugMode || debugInstance) {
			appId = "debug";
		}

		T obj = doLookupImpl(clazz, appId, "http", dataCodecType);
		if (canLookupLocal) {
			obj = LocalDebugProxy.debugProxy(clazz, obj);
		}
		return obj;
	}

	private <T> T doLookupImpl(final Class<T> clazz, String appId, String protocol, String dataCodecType) {
		if ((!Instance.isAppSplit()) && (!AppUtils.isDeployAloneApp(appId))) {
			return lookupNotAppSplit(clazz);
		}
		if (canLookupLocal) {
			Object bean = DubboBeanManager.getLocalServiceInstance(clazz, appId);
			if (bean != null) {
				return (T) bean;
			}
		}
		// Example key: "a.B:app1:rpc:javaobj". The proxy is created once per key, but it resolves
		// its reference on every call.
		String key = clazz.getName() + ":" + appId + ":" + protocol + ":" + dataCodecType;
		return (T) appIdInstanceMap.computeIfAbsent(key,
				k -> ProxyFactory.createProxy(clazz, appId, protocol, dataCodecType));
	}

	@Override
	public <T> T lookupEndpoint(final Class<T> clazz, String ip, String port) {
		String key = clazz.getName() + "_" + ip + "_" + port;
		return (T) hostInstanceMap.computeIfAbsent(key, k -> ProxyFactory.createProxyEndpoint(clazz, ip, port));
	}
}
