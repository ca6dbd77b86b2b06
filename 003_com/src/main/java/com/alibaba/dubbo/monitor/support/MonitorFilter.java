/*
 * Traces each call that passes through this filter, on both sides of a Dubbo call. On the consumer
 * side it reports the call as external, using the invoker URL's host, port, path and method. It
 * also gives the agent OutboundHeaders bound to the current RpcContext. On the provider side it
 * builds a DubboRequest and InboundHeaders from the context attachments, then names the action
 * from the URL path and method. Any failure is logged at debug level, and the original invoke
 * still runs.
 */
package com.alibaba.dubbo.monitor.support;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.zenbevex.agent.plugin.dubbo20.DubboRequest;
import com.zenbevex.agent.plugin.dubbo20.InboundHeaders;
import com.zenbevex.agent.plugin.dubbo20.OutboundHeaders;
import com.tingyun.agent.proxy.ActionNamePriority;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.Trace;
import com.tingyun.api.agent.TracedMethod;
import com.tingyun.api.agent.datastore.RPCParameters;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;

import java.util.Map;

@Inspect
public class MonitorFilter {

	@Trace(dispatcher = true, actionType = "web")
	public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
		try {
			RpcContext rpcContext = RpcContext.getContext();
			// The side is read from the thread's RpcContext rather than from the invoker, so this
			// one method handles both consumer and provider chains.
			boolean isConsumerSide = rpcContext.isConsumerSide();
			URL rcvUrl = invoker.getUrl();
			TracedMethod tracedMethod = AgentProxy.getAgent().getTracedMethod();
			String protocol = rcvUrl.getProtocol();

			if (isConsumerSide) {

				RPCParameters rpcParams = RPCParameters.vendor("Dubbo").protocol(protocol)
						.instance(rcvUrl.getHost(), rcvUrl.getPort()).path(rcvUrl.getAbsolutePath())
						.operator(invocation.getMethodName()).noOutboundHeaders().build();
				tracedMethod.reportAsExternal(rpcParams);
				// Because the context is passed in, every header the agent sets is also written
				// into the current RpcContext attachments.
				tracedMethod.addOutboundRequestHeaders(new OutboundHeaders(RpcContext.getContext(), protocol));

			} else {

				Map<String, String> attachments = rpcContext.getAttachments();
				// Without attachments no request or inbound headers are recorded, but the action
				// is still named below.
				if (attachments != null) {
					AgentProxy.getAgent().getAction()
							.setWebRequest(new DubboRequest(rcvUrl, attachments, invocation.getMethodName()));
					AgentProxy.getAgent().getAction().provideHeaders(new InboundHeaders(attachments, protocol));
				}
				AgentProxy.getAgent().getAction()
						.setActionName(ActionNamePriority.FRAMEWORK, false, "DubboProvider",
								generateOperationName(rcvUrl, invocation));
			}
		} catch (Throwable e) {
			AgentProxy.getAgent().getLogger().debug(e, "Failed to execute MonitorFilter invoke.");
		}
		// This sits outside the try, so a tracing error never prevents the real invocation.
		return Inspecter.callOriginal();
	}

	/**
	 * With path "com.foo.DemoService" and method "sayHello", this yields
	 * "com.foo.DemoService/sayHello".
	 */
	private String generateOperationName(URL requestURL, Invocation invocation) {
		StringBuilder operationName = new StringBuilder();
		operationName.append(requestURL.getPath());
		operationName.append("/" + invocation.getMethodName());
		return operationName.toString();
	}

}
