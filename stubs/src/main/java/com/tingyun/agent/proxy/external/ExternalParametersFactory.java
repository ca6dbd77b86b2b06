// Stand-in for the APM agent (com.tingyun.*): builds the parameters of an external call.
package com.tingyun.agent.proxy.external;

import com.tingyun.api.agent.OutHeaders;
import com.tingyun.api.agent.datastore.RPCParameters;

public final class ExternalParametersFactory {
    private ExternalParametersFactory() {
    }

    public static RPCParameters createForDubbo(String vendor, String host, int port, String path, String operator,
            OutHeaders outboundHeaders) {
        return new RPCParameters(vendor, "dubbo", host, port, path, operator, outboundHeaders);
    }
}
