// Stand-in for the APM agent API (com.tingyun.*): a Request with the further members a plug-in fills in.
package com.tingyun.api.agent;

import java.security.Principal;
import java.util.Map;

public abstract class ExtendedRequest implements Request {
    public abstract String getRequestURL();

    public abstract String getRemoteHost();

    public abstract String getSessionId();

    public abstract Principal getUserPrincipal();

    public abstract Object getSessionAttribute(String sessionKey);

    public abstract String getQueryString();

    public abstract String getMethod();

    public abstract Map<String, String> getCookieMap();

    public abstract Map<String, String[]> getParameterMap();
}
