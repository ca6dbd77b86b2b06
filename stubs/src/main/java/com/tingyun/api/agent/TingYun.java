// Stand-in for the APM agent API (com.tingyun.*): static entry points; errors go to the agent's recorder.
package com.tingyun.api.agent;

import com.tingyun.agent.proxy.AgentProxy;

public final class TingYun {
    private TingYun() {
    }

    public static void noticeError(Throwable error) {
        AgentProxy.getAgent().record("error " + error);
    }
}
