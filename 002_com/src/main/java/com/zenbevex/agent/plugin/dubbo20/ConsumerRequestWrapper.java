/*
 * Presents a consumer-side Dubbo URL to the agent as a Request, so outgoing calls can be recorded
 * like web requests. Headers, attributes and parameter values are all read from the URL's
 * parameter map. Cookie, remote user and remote address are always null, and canBack is false.
 * Parameter names leave out the fixed list below and TingyunID.
 */
package com.zenbevex.agent.plugin.dubbo20;

import com.alibaba.dubbo.common.URL;
import com.tingyun.api.agent.HeaderType;
import com.tingyun.api.agent.Request;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConsumerRequestWrapper implements Request {
    /**
     * These URL bookkeeping keys are only hidden from getParameterNames; they stay readable
     * through getHeader, getAttribute and getParameterValues.
     */
    private final List<String> ignoreParameterNames = Arrays.asList("side","dubbo","methods","pid","interface","revision","application","timestamp");

    private final URL url;
    private final String methodName;

    public ConsumerRequestWrapper(URL url, String methodName) {
        this.url = url;
        this.methodName = methodName;
    }

    @Override
    public String getRequestURI() {
        StringBuilder sb = new StringBuilder();
        // Example: path com.foo.DemoService and method sayHello give com.foo.DemoService/sayHello.
        sb.append(url.getPath()).append("/").append(methodName);
        return sb.toString();
    }

    @Override
    public String getHeader(String name) {
        return url.getParameters().get(name);
    }

    @Override
    public HeaderType getHeaderType() {
        return HeaderType.MESSAGE;
    }

    @Override
    public String getRemoteUser() {
        return null;
    }

    @Override
    public Enumeration getParameterNames() {
        Set<String> _parameterNames = new HashSet<String>();
        if(url.getParameters().keySet() != null){
            for(String key:url.getParameters().keySet()){
                if(!(ignoreParameterNames.contains(key) || "TingyunID".equals(key))){
                    _parameterNames.add(key);
                }
            }
        }
        return Collections.enumeration(_parameterNames);
    }

    @Override
    public String[] getParameterValues(String name) {
        String result = url.getParameters().get(name);
        // A missing key gives null rather than an empty array, and a present value becomes a
        // one-element array.
        return result==null?null:new String[]{result};
    }

    @Override
    public Object getAttribute(String name) {
        return url.getParameters().get(name);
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
    public boolean canBack() {
        return false;
    }
}
