// Stand-in for the APM agent (com.tingyun.*), which no registry serves: the plug-ins' way to the agent.
package com.tingyun.agent.proxy;

public final class AgentProxy {
    public static final Instrumentation instrumentation = new Instrumentation();

    private static final Agent AGENT = new Agent();

    private AgentProxy() {
    }

    public static Agent getAgent() {
        return AGENT;
    }
}
