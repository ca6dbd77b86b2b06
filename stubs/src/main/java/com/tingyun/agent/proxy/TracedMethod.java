// Stand-in for the APM agent (com.tingyun.*): the method being traced in an action. It extends the API's
// TracedMethod, so one getTracedMethod() serves callers of either type.
package com.tingyun.agent.proxy;

import com.tingyun.api.agent.HeaderType;
import com.tingyun.api.agent.OutHeaders;
import com.tingyun.api.agent.datastore.RPCParameters;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class TracedMethod implements com.tingyun.api.agent.TracedMethod {
    private final Agent agent;
    private final Action action;

    TracedMethod(Agent agent, Action action) {
        this.agent = agent;
        this.action = action;
    }

    public void setMetricName(String... names) {
        agent.record("metricName " + this + " " + String.join("/", names));
    }

    @Override
    public void reportAsExternal(RPCParameters parameters) {
        agent.record("external " + this + " " + parameters);
        if (parameters.outboundHeaders != null) {
            addOutboundRequestHeaders(parameters.outboundHeaders);
        }
    }

    public void addOutRequestHeaders(OutHeaders outHeaders) {
        addOutboundRequestHeaders(outHeaders);
    }

    /** Writes the cross-application header (this action's id) through the given headers. */
    @Override
    public void addOutboundRequestHeaders(OutHeaders outHeaders) {
        String value = action.toString();
        if (outHeaders.getHeaderType() == HeaderType.BASE64) {
            value = Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
        }
        outHeaders.setHeader(Agent.CROSS_APP_HEADER, value);
        agent.record("outboundHeaders " + this + " " + Agent.CROSS_APP_HEADER + "=" + value);
    }

    @Override
    public String toString() {
        return action.toString();
    }
}
