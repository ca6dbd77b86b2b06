// Stand-in for the APM agent API (com.tingyun.*): links async work to an action; expiring it is recorded.
package com.tingyun.api.agent;

import com.tingyun.agent.proxy.AgentProxy;

public class Token {
    private final String action;

    public Token(String action) {
        this.action = action;
    }

    public void expire() {
        AgentProxy.getAgent().record("tokenExpired " + action);
    }
}
