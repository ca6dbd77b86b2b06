// Stand-in for the APM agent's bridge (com.blueware): hands out the agent that holds the transactions.
package com.blueware.monitor.bridge;

public final class AgentBridge {

    private static final Agent AGENT = new Agent();

    private AgentBridge() {
    }

    public static Agent getAgent() {
        return AGENT;
    }
}
