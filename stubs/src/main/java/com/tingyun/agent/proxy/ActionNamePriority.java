// Stand-in for the APM agent (com.tingyun.*): how strongly a plug-in names an action, lowest first.
package com.tingyun.agent.proxy;

public enum ActionNamePriority {
    FRAMEWORK_LOW, FRAMEWORK, FROZEN
}
