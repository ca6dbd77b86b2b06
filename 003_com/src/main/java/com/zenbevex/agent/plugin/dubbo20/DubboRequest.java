/*
 * Presents a Dubbo call's URL, method name and attachments as a request the agent can read.
 * Attachments serve as headers, attributes and single-value parameters. Cookies, session, user and
 * remote address data are reported as absent. The header type is BASE64 for the rest protocol and
 * MESSAGE otherwise.
 */
package com.zenbevex.agent.plugin.dubbo20;

import com.alibaba.dubbo.common.URL;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.ExtendedRequest;
import com.tingyun.api.agent.HeaderType;

import java.security.Principal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DubboRequest extends ExtendedRequest {

	/**
	 * Attachment keys left out of the parameter names and the parameter map, along with the
	 * agent's own ID key checked below.
	 */
	private final List<String> excludedParams = Arrays.asList("path", "dubbo", "interface", "version");

	private final URL url;
	private final Map<String, String> attachments;
	private final String method;
	private HeaderType headerType;

	public DubboRequest(URL url, Map<String, String> attachments, String method) {
		this.url = url;
		this.attachments = attachments;
		this.method = method;
		// The comparison is case-sensitive, so "REST" falls through to MESSAGE.
		if ("rest".equals(url.getProtocol())) {
			headerType = HeaderType.BASE64;
		} else {
			headerType = HeaderType.MESSAGE;
		}
	}

	@Override
	public String getRequestURI() {
		return url.getPath() + "/" + this.method;
	}

	@Override
	public String getRequestURL() {
		return url.getProtocol() + "://" + url.getHost() + ":" + url.getPort() + url.getAbsolutePath() + "." + method;
	}

	@Override
	public String getHeader(String name) {
		return attachments.get(name);
	}

	@Override
	public String getRemoteUser() {
		return null;
	}

	@Override
	public Enumeration getParameterNames() {
		Set<String> parameterNames = new HashSet<String>();
		if (attachments.keySet() != null) {
			for (String key : attachments.keySet()) {
				// The names are collected in a HashSet, so their order does not follow the
				// attachment order.
				if (!excludedParams.contains(key) && !"TingyunID".equals(key)) {
					parameterNames.add(key);
				}
			}
		}

		return Collections.enumeration(parameterNames);
	}

	@Override
	public String[] getParameterValues(String name) {
		String value = attachments.get(name);
		// An attachment holds a single string, so a present key yields a one-element array and a
		// missing key yields null.
		return value == null ? null : new String[] { value };
	}

	@Override
	public Object getAttribute(String name) {
		return attachments.get(name);
	}

	@Override
	public String getCookieValue(String name) {
		return null;
	}

	@Override
	public String getRemoteAddr() {
		return null;
	}

	@Override
	public String getRemoteHost() {
		return null;
	}

	@Override
	public String getSessionId() {
		return null;
	}

	@Override
	public Principal getUserPrincipal() {
		return null;
	}

	@Override
	public Object getSessionAttribute(String sessionKey) {
		return null;
	}

	@Override
	public String getQueryString() {
		return null;
	}

	@Override
	public HeaderType getHeaderType() {
		return headerType;
	}

	@Override
	public String getMethod() {
		return null;
	}

	@Override
	public boolean canBack() {
		return false;
	}

	@Override
	public Map<String, String> getCookieMap() {
		return Collections.emptyMap();
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		Map<String, String[]> parameterMap = new HashMap<String, String[]>();
		// On failure, the error is logged and the entries added so far are returned.
		try {

			if (attachments.keySet() != null) {
				for (String key : attachments.keySet()) {
					if (!excludedParams.contains(key) && !"TingyunID".equals(key)) {
						parameterMap.put(key, new String[] { attachments.get(key) });
					}
				}
			}

		} catch (Throwable e) {
			AgentProxy.getAgent().getLogger().debug(e, "dubbo20 RequestWrapper getParameterNames() ERROR : {}",
					e.getMessage());
		}
		return parameterMap;
	}
}
