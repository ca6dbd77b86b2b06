package kd.bos.mservice.rpc.dubbo.debug;

import java.util.concurrent.Callable;
import java.util.function.Supplier;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.debug.DebugUtil;
import kd.bos.mservice.rpc.dubbo.context.KDInvokeContext;

/**
 * Runs a provider call; in debug mode it also logs what is called.
 */
public class DubboDebugUtil {
	private static final Log log = LogFactory.getLog(DubboDebugUtil.class);

	public static <T> T invoke(KDInvokeContext ctx, Callable<T> call, Supplier<String> description) throws Exception {
		if (DebugUtil.isDebugMode()) {
			log.info("debug invoke " + description.get());
		}
		return call.call();
	}
}
