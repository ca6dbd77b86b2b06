// Stand-in for the APM agent (com.tingyun.*): one traced transaction of a thread; what is set on it is recorded.
package com.tingyun.agent.proxy;

import com.tingyun.api.agent.HeaderType;
import com.tingyun.api.agent.InHeaders;
import com.tingyun.api.agent.Request;
import com.tingyun.api.agent.Segment;
import com.tingyun.api.agent.Token;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

public class Action {
    private static final AtomicInteger IDS = new AtomicInteger();

    private final String id = "a" + IDS.incrementAndGet();
    private final Agent agent;
    private final TracedMethod tracedMethod;
    /** The calling application's id, from the cross-application header of the incoming request. */
    private String callerId;

    Action(Agent agent) {
        this.agent = agent;
        this.tracedMethod = new TracedMethod(agent, this);
    }

    public void setWebRequest(Request request) {
        agent.record("webRequest " + request.getRequestURI());
    }

    public void provideHeaders(InHeaders headers) {
        String value = headers.getHeader(Agent.CROSS_APP_HEADER);
        if (value != null && headers.getHeaderType() == HeaderType.BASE64) {
            value = new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
        }
        callerId = value;
        agent.record("providedHeaders " + Agent.CROSS_APP_HEADER + "=" + value);
    }

    public void setActionName(ActionNamePriority priority, boolean override, String category, String... names) {
        agent.record("actionName " + priority + " " + category + " " + String.join("/", names));
    }

    public TracedMethod getTracedMethod() {
        return tracedMethod;
    }

    /** The transaction state is kept on the action itself. */
    public Action getTransactionState() {
        return this;
    }

    /** What goes back to a calling application: this action's id, or null when no caller sent its id. */
    public String getResponseMetadata(String protocol) {
        return callerId == null ? null : id;
    }

    public Token getToken() {
        return new Token(id);
    }

    public Segment startSegment(String metricName, String className, String methodName) {
        return new Segment(metricName);
    }

    @Override
    public String toString() {
        return id;
    }
}
