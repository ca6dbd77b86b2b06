package kd.bos.mservice.rpc.dubbo.debug;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import kd.bos.instance.Instance;
import kd.bos.mservice.debug.DebugUtil;
import kd.bos.mservice.rpc.dubbo.DubboBeanManager;

/**
 * Outside debug mode the object is given back as it is. In debug mode each call goes to the
 * implementation exported in this JVM when there is one, else to the object.
 */
public class LocalDebugProxy {

	public static <T> T debugProxy(Class<T> clazz, T obj) {
		if (obj == null || !(DebugUtil.isDebugMode() || Instance.isDebugInstance())) {
			return obj;
		}
		return (T) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class<?>[] { clazz },
				(proxy, method, args) -> {
					T local = DubboBeanManager.getLocalServiceInstance(clazz);
					try {
						return method.invoke(local != null ? local : obj, args);
					} catch (InvocationTargetException e) {
						throw e.getTargetException();
					}
				});
	}
}
