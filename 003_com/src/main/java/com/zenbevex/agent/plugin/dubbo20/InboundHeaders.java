/*
 * Exposes an incoming call's attachment map as headers for the agent. The header type is BASE64
 * for the rest protocol and MESSAGE otherwise.
 */
package com.zenbevex.agent.plugin.dubbo20;

import com.tingyun.api.agent.HeaderType;
import com.tingyun.api.agent.InHeaders;

import java.util.Map;

public class InboundHeaders implements InHeaders {

	private final Map<String, String> headers;

	private HeaderType headerType;

	public InboundHeaders(Map<String, String> headers, String protocol) {
		this.headers = headers;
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
	public String getHeader(String name) {
		// Reads directly from the map passed in, which is held without a copy.
		return headers.get(name);
	}

	@Override
	public boolean canBack() {
		return false;
	}

}
