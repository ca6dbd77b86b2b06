// Stand-in for the APM agent (com.tingyun.*): takes methods the plug-ins ask the agent to instrument.
package com.tingyun.agent.proxy;

import java.lang.reflect.Method;

public class Instrumentation {
    public void instrument(Method method, String category) {
        AgentProxy.getAgent().record("instrumented " + method.getDeclaringClass().getName() + "." + method.getName()
                + " " + category);
    }
}
