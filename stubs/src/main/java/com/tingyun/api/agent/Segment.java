// Stand-in for the APM agent API (com.tingyun.*): a timed part of an action; ending it is recorded.
package com.tingyun.api.agent;

import com.tingyun.agent.proxy.AgentProxy;

public class Segment {
    private final String metricName;

    public Segment(String metricName) {
        this.metricName = metricName;
    }

    public void end() {
        AgentProxy.getAgent().record("segmentEnded " + metricName);
    }
}
