// Stand-in for the APM agent API (com.tingyun.*): headers of an outgoing request, written by the agent.
package com.tingyun.api.agent;

public interface OutHeaders {
    HeaderType getHeaderType();

    void setHeader(String name, String value);
}
