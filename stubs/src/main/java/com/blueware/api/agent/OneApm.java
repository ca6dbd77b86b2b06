// Stand-in for the APM agent API (com.blueware): the entry point that hands out the agent.
package com.blueware.api.agent;

public final class OneApm {

    private static final Agent AGENT = new Agent();

    private OneApm() {
    }

    public static Agent getAgent() {
        return AGENT;
    }
}
