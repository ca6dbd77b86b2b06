/*
 * Creates JDK dynamic proxies for service interfaces. Their Handler resolves the Dubbo
 * ReferenceConfig on every call, either by endpoint, by interface alone, or by interface, appId
 * and protocol. It then invokes the remote bean inside a trace span. The data codec type is
 * exposed in ThreadTruck only for the duration of that call. Every failure leaves as a
 * KDException, which carries the failure context. Proxies are defined in the creating thread's
 * context class loader.
 */
package kd.bos.mservice.rpc.dubbo;

import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.remoting.RemotingException;
import com.alibaba.dubbo.rpc.RpcException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import kd.bos.context.RequestTimeoutContext;
import kd.bos.exception.DubboErrorCode;
import kd.bos.exception.KDException;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.govern.eventdata.reporter.EventDataReporter;
import kd.bos.govern.eventdata.types.TerminationEvent;
import kd.bos.mservice.sdk.thread.InnerThreadTruck;
import kd.bos.thread.ThreadTruck;
import kd.bos.trace.tracer.MemSpanTrace;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.PropertiesUtil;
import kd.bos.util.StringUtils;

public class ProxyFactory {
	/**
	 * Keeps the Handler defaults: protocol rpc and codec javaobj.
	 */
	public static <T> T createProxy(final Class<T> model, String appId) {
		Handler handler = new Handler(model.getName(), appId);

		return (T) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class<?>[] { model },
				handler);
	}

	public static <T> T createProxy(final Class<T> model, String appId, String protocol, String dataCodecType) {
		Handler handler = new Handler(model.getName(), appId);
		handler.setProtocol(protocol);
		handler.setDataCodecType(dataCodecType);

		return (T) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class<?>[] { model },
				handler);
	}

	/**
	 * A null appId and no host make the Handler resolve by interface name alone.
	 */
	protected static <T> T createProxyNoAppId(final Class<T> model) {
		Handler handler = new Handler(model.getName(), null);

		return (T) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class<?>[] { model },
				handler);
	}

	public static <T> T createProxyEndpoint(final Class<T> model, String ip, String port) {
		// An empty port falls back to dubbo.protocol.port, or to 20880 when that property is
		// unset.
		if (StringUtils.isEmpty(port)) {
			port = System.getProperty("dubbo.protocol.port", "20880");
		}
		Handler handler = new Handler(model.getName(), null, ip, port);

		return (T) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class<?>[] { model },
				handler);
	}

	private static class Handler implements InvocationHandler {
		private final String interfaze;

		private final String appId;

		/**
		 * Set only by the endpoint constructor. When non-null, it makes invoke resolve by ip and
		 * port.
		 */
		private String host;

		private String ip;

		private String port;

		private String protocol = "rpc";

		private String dataCodecType = "javaobj";

		public Handler(String interfaze, String appId) {
			this.interfaze = interfaze;
			this.appId = appId;
		}

		public Handler(String interfaze, String appId, String ip, String port) {
			this.interfaze = interfaze;
			this.appId = appId;
			this.ip = ip;
			this.port = port;
			this.host = ip + ":" + port;
		}

		public void setDataCodecType(String dataCodecType) {
			this.dataCodecType = dataCodecType;
		}

		protected void setProtocol(String protocol) {
			this.protocol = protocol;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			Object bean = null;

			ReferenceConfig config = null;
			Throwable error = null;
			// Resolution order: a non-null appId wins, then the endpoint host, then the interface
			// alone.
			if (appId == null) {
				if (host != null) {
					config = DubboBeanManager.getReferenceConfigEndpoint(interfaze, ip, port);
				} else {
					config = DubboBeanManager.getReferenceConfig(interfaze);
				}
			} else {
				config = DubboBeanManager.getReferenceConfigWithPrototol(interfaze, appId, protocol);
			}
			if (config != null) {
				// A failure here is kept rather than thrown, so the lookup error below can name
				// the interface and its appId or endpoint.
				try {
					bean = config.get();
				} catch (Exception | Error t) {
					error = t;
				}
			}
			// A KDException from get() is rethrown as is. Any other cause is wrapped with a
			// message such as "Can't lookup mservice:a.B by appId app1". When there was no config
			// or get() returned null, the message gains ", no consumer configured.".
			if (bean == null) {
				String partReason = "";
				if (appId != null) {
					partReason = " by appId " + appId;
				} else if (host != null) {
					partReason = " by endpoint " + host;
				}
				if (error != null) {
					if (error instanceof KDException) {
						throw error;
					}
					throw new KDException(error, DubboServiceLookup.getErrorCode(),
							new Object[] { "Can't lookup mservice:" + interfaze + partReason });
				} else {
					throw new KDException(error, DubboServiceLookup.getErrorCode(),
							new Object[] { "Can't lookup mservice:" + interfaze + partReason + ", no consumer configured." });
				}
			}

			try {
				// The span is named after the method plus its rendered arguments.
				// try-with-resources closes it even when the call throws.
				try (MemSpanTrace span = MemSpanTrace.create(method.getDeclaringClass().getName(),
						method.getName() + toArrayString(args))) {
					// set current app as client tag info
					if (appId != null) {
						span.addTag("appid", appId);
					}

					try {
						ThreadTruck.put("DATACODEC_TYPE_KEY", dataCodecType);

						return method.invoke(bean, args);
					} finally {
						// Removing the key in finally stops later calls on the same thread from
						// inheriting this proxy's codec type.
						ThreadTruck.remove("DATACODEC_TYPE_KEY");
					}
				}

			} catch (Throwable e) {
				// Method.invoke wraps the bean's exception, so it is unwrapped first. An
				// RpcException gets the detailed message, which may also report a timeout event,
				// and a RemotingException cause replaces it. Everything else is wrapped with the
				// generic message unless it is already a KDException.
				if (e instanceof InvocationTargetException) {
					e = ((InvocationTargetException) e).getTargetException();
					// 支持dubbo超时日志输出
					if (e instanceof RpcException) {
						String errorMsg = getDubboErrorMessage(appId, method, args, e);
						if (e.getCause() != null && e.getCause() instanceof RemotingException) {
							e = e.getCause();
						}
						if (e instanceof KDException) {
							throw e;
						}
						String msg = errorMsg;
						if (StringUtils.isNotEmpty(msg)) {
							msg = errorMsg;
						} else {
							msg = "Exception in invoke " + interfaze + "(appId=" + getShowAppIdInException(appId)
									+ "), error is: " + e.getMessage();
						}
						throw new KDException(e, DubboServiceLookup.getErrorCode(), new Object[] { msg });
					}
				}
				if (e instanceof KDException) {
					throw e;
				}
				throw new KDException(e, DubboServiceLookup.getErrorCode(), new Object[] { "Exception in invoke "
						+ interfaze + "(appId=" + getShowAppIdInException(appId) + "), error is: " + e.getMessage() });
			}
		}

		/**
		 * A null appId shows as an empty string. "custom" shows as custom[...], with the
		 * ThreadTruck value customForLastestAppid inside the brackets.
		 */
		private String getShowAppIdInException(String appId) {
			if (appId == null) {
				return "";
			}
			if ("custom".equals(appId)) {
				return "custom" + "[" + ThreadTruck.get("customForLastestAppid") + "]";
			}
			return appId;
		}

		/**
		 * Null elements are skipped, and each kept element is followed by " , ". Trimming two
		 * characters turns (1, "x") into "[1 , x ]". With all-null arguments, setLength(-1)
		 * throws; with no arguments, args is null and the loop throws. Both fall back to
		 * Arrays.toString, giving "null" in the second case. The result is cut at 3000 characters
		 * and "......." is appended.
		 */
		private String toArrayString(Object[] args) {
			try {
				StringBuilder sb = new StringBuilder("[");
				for (Object o : args) {
					if (o != null) {
						if (o instanceof Object[]) {
							sb.append(Arrays.toString((Object[]) o));
						} else {
							sb.append(o);
						}
						sb.append(" , ");
					}
				}
				sb.setLength(sb.length() - 2);
				sb.append("]");
				if (sb.length() > 3000) {
					sb.setLength(3000);
					sb.append(".......");
				}
				return sb.toString();
			} catch (Exception | Error e) {
				return Arrays.toString(args);
			}
		}

		/**
		 * A fresh log id is generated for each message. The app is shown as name(group.appId), for
		 * example App(g1.app1). A group of defaultGroup is left out, giving App(app1).
		 */
		private String getDubboErrorMessage(String appId, Method method, Object[] args, Throwable e) {
			// 生成日志logId
			String logId = TraceIdUtil.idToHex(TraceIdUtil.createId());
			String fullApiName = getApiName(method.getDeclaringClass().getName() + "." + method.getName(), args,
					appId);

			String appIdName = PropertiesUtil.getAppIdName(appId);
			String appgroup = GrayStrategy.getAppGroup(appId);
			if ("defaultGroup".equals(appgroup)) {
				appgroup = "";
			} else {
				appgroup += ".";
			}
			appIdName = (appIdName == null ? "" : appIdName) + (appId == null ? "" : "(" + appgroup + appId + ")");

			String errorMsg;
			int errorCode = ((RpcException) e).getCode();

			//上报超时异常的内部错误码
			if (DubboErrorCode.providerTimeOut.getCode() == errorCode) {
				RequestTimeoutContext requestTimeoutContext = RequestTimeoutContext.get();
				if (requestTimeoutContext != null
						&& requestTimeoutContext.isAutomaticTimeout()) {//自动超时，上报WebAutoTimeout事件
					errorMsg = DubboErrorCode.getMsgByCode(errorCode, fullApiName, appIdName, logId,
							String.valueOf(requestTimeoutContext.getTimeout() / 1000L), e);
					EventDataReporter.report(TerminationEvent.WebAutoTimeoutEvent.getInstance(),
							errorMsg, e);
				} else {//手动超时，上报RpcTimeout事件
					errorMsg = DubboErrorCode.getMsgByCode(errorCode, fullApiName, appIdName, logId, e);
					EventDataReporter.report(TerminationEvent.RpcTimeoutEvent.getInstance(),
							errorMsg, e);
				}
			} else {
				errorMsg = DubboErrorCode.getMsgByCode(errorCode, fullApiName, appIdName, logId, e);
			}
			return errorMsg;
		}

		private String getApiName(String classMethodName, Object[] args, String appId) {
			String fullApiName;
			// DispatchService.invoke calls with more than two arguments are named service:method
			// from args[1] and args[2]. For batchInvokeAction, the sub-action comes from
			// InnerThreadTruck with every "appId." removed, so app1.save gives svc:(save). Any
			// other method keeps class.method.
			if ("kd.bos.service.DispatchService.invoke".equals(classMethodName) && args.length > 2) {
				StringBuilder apiNameBuild = new StringBuilder();
				String serviceName = String.valueOf(args[1]);
				String methodName = String.valueOf(args[2]);
				if ("batchInvokeAction".equals(methodName)) {
					// 获取BatchInvoke批量调用其中的子action名称
					String urlMethodName = (String) InnerThreadTruck.get("batchInvokeAction");
					if (StringUtils.isNotEmpty(urlMethodName)) {
						urlMethodName = urlMethodName.replace(appId + ".", "");
						methodName = "(" + urlMethodName + ")";
					}
				}
				fullApiName = apiNameBuild.append(serviceName).append(":").append(methodName).toString();
			} else {
				fullApiName = classMethodName;
			}
			return fullApiName;
		}
	}
}
