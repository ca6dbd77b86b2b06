/*
 * Collects the headers the agent sets for an outgoing call in a local map. When built with an
 * RpcContext, it also puts each header into that context's attachments. The header type is BASE64
 * for the rest protocol and MESSAGE otherwise.
 */
package com.zenbevex.agent.plugin.dubbo20;

import com.alibaba.dubbo.rpc.RpcContext;
import com.tingyun.api.agent.HeaderType;
import com.tingyun.api.agent.OutHeaders;

import java.util.HashMap;
import java.util.Map;

public class OutboundHeaders implements OutHeaders {

	private com.alibaba.dubbo.rpc.RpcContext context;

	private HeaderType headerType;

	private HashMap<String, String> headers;

	public OutboundHeaders(RpcContext context, String protocol) {
		this.context = context;
		if ("rest".equals(protocol)) {
			headerType = HeaderType.BASE64;
		} else {
			headerType = HeaderType.MESSAGE;
		}
		headers = new HashMap<String, String>();

	}

	public OutboundHeaders(String protocol) {
		headers = new HashMap<String, String>();
		if ("rest".equals(protocol)) {
			headerType = HeaderType.BASE64;
		} else {
			headerType = HeaderType.MESSAGE;
		}
	}

	@Override
	public HeaderType getHeaderType() {
		return headerType;
	}

	@Override
	public void setHeader(String name, String value) {
		// The protocol-only constructor leaves context null, so those callers must copy
		// getHeaders() themselves.
		if (context != null) {
			context.getAttachments().put(name, value);
		}
		headers.put(name, value);
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

}
