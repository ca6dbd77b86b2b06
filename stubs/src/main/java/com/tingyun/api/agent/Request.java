// Stand-in for the APM agent API (com.tingyun.*): the request an action reports as its web request.
package com.tingyun.api.agent;

import java.util.Enumeration;

public interface Request extends InHeaders {
    String getRequestURI();

    String getRemoteUser();

    Enumeration getParameterNames();

    String[] getParameterValues(String name);

    Object getAttribute(String name);

    String getCookieValue(String name);

    String getRemoteAddr();
}
