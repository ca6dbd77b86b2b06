// Stand-in for the APM agent API (com.tingyun.*): the traced method as the API shows it
// (the agent's com.tingyun.agent.proxy.TracedMethod implements it).
package com.tingyun.api.agent;

import com.tingyun.api.agent.datastore.RPCParameters;

public interface TracedMethod {
    void reportAsExternal(RPCParameters parameters);

    void addOutboundRequestHeaders(OutHeaders outHeaders);
}
