/*
 * Instruments the provider-side proxy invoker and its subclasses. invoke rebuilds a URL whose path
 * is the service interface plus method. It wraps the invocation attachments as a DubboRequest and
 * InboundHeaders and sets the action name. doInvoke asks the agent to instrument the target method
 * found on the proxy. Both methods catch and log every failure at debug level, then run the
 * original code.
 */
package com.alibaba.dubbo.rpc.proxy;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;
import com.zenbevex.agent.plugin.dubbo20.DubboRequest;
import com.zenbevex.agent.plugin.dubbo20.InboundHeaders;
import com.tingyun.agent.proxy.ActionNamePriority;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.agent.proxy.reflect.Invoker;
import com.tingyun.api.agent.Trace;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;
import com.tingyun.api.agent.inspect.MatchType;

import java.util.Map;

@Inspect(type = MatchType.BaseClass)
public abstract class AbstractProxyInvoker<T> {

	protected Object doInvoke(T proxy, String methodName, Class<?>[] parameterTypes, Object[] arguments)
			throws Throwable {
		try {
			// The method is looked up by name and parameter types on each call, so an overloaded
			// name resolves to the overload actually invoked.
			java.lang.reflect.Method method = Invoker.getAccessibleMethodByName(proxy, methodName, parameterTypes);
			AgentProxy.instrumentation.instrument(method, "DubboProvider");
		} catch (Throwable t) {
			AgentProxy.getAgent().getLogger().debug(t, "Failed to execute AbstractProxyInvoker doInvoke method.");
		}
		return Inspecter.callOriginal();
	}

	@Trace(dispatcher = true, actionType = "web")
	public Result invoke(Invocation invocationRpc) throws RpcException {
		// 处理请求
		try {
			// With interface com.foo.DemoService and method sayHello, the path becomes
			// "com.foo.DemoService.sayHello". The action name is then
			// "com.foo.DemoService.sayHello/sayHello".
			URL requestURLRpc = getRequestURL(getUrl(), invocationRpc);
			Map<String, String> attachments = invocationRpc.getAttachments();

			if (attachments != null) {
				String protocol = requestURLRpc.getProtocol();
				AgentProxy.getAgent().getAction()
						.setWebRequest(new DubboRequest(requestURLRpc, attachments, invocationRpc.getMethodName()));

				AgentProxy.getAgent().getAction().provideHeaders(new InboundHeaders(attachments, protocol));

			}
			AgentProxy.getAgent().getAction().setActionName(ActionNamePriority.FRAMEWORK, false, "DubboProvider",
					generateOperationName(requestURLRpc, invocationRpc));
		} catch (Throwable t) {
			AgentProxy.getAgent().getLogger().debug(t, "Failed to execute AbstractProxyInvoker invoke method.");
		}
		return Inspecter.callOriginal();
	}

	/**
	 * A pass-through to the original getUrl, so invoke can read the protocol, host, port and
	 * parameters.
	 */
	public URL getUrl() {
		return Inspecter.callOriginal();
	}

	public abstract Class<T> getInterface();

	private String generateOperationName(URL requestURLRpc, Invocation invocationRpc) {
		StringBuilder operationName = new StringBuilder();
		operationName.append(requestURLRpc.getPath());
		operationName.append("/" + invocationRpc.getMethodName());
		return operationName.toString();
	}

	/**
	 * Keeps the invoker URL's protocol, host, port and parameters, and replaces only the path.
	 */
	private URL getRequestURL(URL url, Invocation invocationRpc) {
		return new URL(url.getProtocol(), url.getHost(), url.getPort(),
				getInterface().getName() + "." + invocationRpc.getMethodName(), url.getParameters());
	}

}
