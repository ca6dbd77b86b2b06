// Stand-in for the APM agent API (com.tingyun.*): the parameters of an external RPC call, built step by step.
package com.tingyun.api.agent.datastore;

import com.tingyun.api.agent.OutHeaders;

/**
 * Stores one external call's fields, set through vendor(...) and the Builder's chained setters;
 * build() always passes null outbound headers, and noOutboundHeaders() returns the builder
 * unchanged.
 */
public class RPCParameters {
    private final String vendor;
    private final String protocol;
    private final String host;
    private final int port;
    private final String path;
    private final String operator;
    /** Headers the agent writes its cross-application header into; null for none. */
    public final OutHeaders outboundHeaders;

    public RPCParameters(String vendor, String protocol, String host, int port, String path, String operator,
            OutHeaders outboundHeaders) {
        this.vendor = vendor;
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.path = path;
        this.operator = operator;
        this.outboundHeaders = outboundHeaders;
    }

    public static Builder vendor(String vendor) {
        return new Builder(vendor);
    }

    @Override
    public String toString() {
        return vendor + " " + protocol + " " + host + ":" + port + " " + path + " " + operator;
    }

    public static class Builder {
        private final String vendor;
        private String protocol;
        private String host;
        private int port;
        private String path;
        private String operator;

        Builder(String vendor) {
            this.vendor = vendor;
        }

        public Builder protocol(String protocol) {
            this.protocol = protocol;
            return this;
        }

        public Builder instance(String host, int port) {
            this.host = host;
            this.port = port;
            return this;
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public Builder operator(String operator) {
            this.operator = operator;
            return this;
        }

        public Builder noOutboundHeaders() {
            return this;
        }

        public RPCParameters build() {
            return new RPCParameters(vendor, protocol, host, port, path, operator, null);
        }
    }
}
