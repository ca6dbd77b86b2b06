package kd.bos.mservice.rpc.dubbo.rpc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Notes when each app (the group of the service called) last had a request on this provider.
 */
public class RequestStatus {
	private static Map<String, Long> latestRequestTime = new ConcurrentHashMap<String, Long>();

	public static void requestApp(String group) {
		if (group != null) {
			latestRequestTime.put(group, System.currentTimeMillis());
		}
	}
}
