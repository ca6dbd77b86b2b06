/*
 * Presents the attachments of an incoming Dubbo call to the agent as a Request. The URI joins the
 * path attachment and the method name with a dot. Headers, attributes and parameter values come
 * from the same map. Cookie, remote user and remote address are null, and canBack is false.
 */
package com.zenbevex.agent.plugin.dubbo20;

import com.tingyun.api.agent.HeaderType;
import com.tingyun.api.agent.Request;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RequestWrapper implements Request {
    /**
     * These keys, together with TingyunID, are left out of getParameterNames but remain readable
     * as headers and attributes.
     */
    private final List<String> ignoreParameterNames = Arrays.asList("path","dubbo","interface","version");

    private final Map<String, String> attachments;
    private final String methodName;

    public RequestWrapper(Map<String,String> attachments,String methodName){
        this.attachments = attachments;
        this.methodName = methodName;
    }

    @Override
    public String getRequestURI() {
        StringBuilder sb = new StringBuilder();
        // Example: path com.foo.DemoService and method sayHello give com.foo.DemoService.sayHello;
        // a missing path attachment gives null.sayHello.
        sb.append(attachments.get("path")).append(".").append(methodName);
        return sb.toString();
    }

    @Override
    public String getHeader(String name) {
        return attachments.get(name);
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
        if(attachments.keySet() != null){
            for(String key:attachments.keySet()){
                if(!(ignoreParameterNames.contains(key) || "TingyunID".equals(key))){
                    _parameterNames.add(key);
                }
            }
        }
        return Collections.enumeration(_parameterNames);
    }

    @Override
    public String[] getParameterValues(String name) {
        String result = attachments.get(name);
        // A missing key yields null, not an empty array.
        return result==null?null:new String[]{result};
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
    public boolean canBack() {
        return false;
    }
}
