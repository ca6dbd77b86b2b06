// Stand-in for the APM agent API (com.tingyun.*): which classes a weave template applies to.
package com.tingyun.api.agent.inspect;

public enum MatchType {
    ExactClass, BaseClass, Interface
}
