// Stand-in for the APM agent API (com.tingyun.*): headers of an incoming request, read by the agent.
package com.tingyun.api.agent;

public interface InHeaders {
    HeaderType getHeaderType();

    String getHeader(String name);

    boolean canBack();
}
