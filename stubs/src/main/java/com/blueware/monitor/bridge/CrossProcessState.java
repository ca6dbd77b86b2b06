// Stand-in for the APM agent's bridge (com.blueware): the cross-process state of a transaction. It hands
// out request metadata of its own and keeps the metadata it is given by the calling process.
package com.blueware.monitor.bridge;

import java.util.UUID;

public class CrossProcessState {

    private final String requestMetadata = UUID.randomUUID().toString();
    private String inboundRequestMetadata;

    public String getRequestMetadata() {
        return requestMetadata;
    }

    public void processRequestMetadata(String metadata) {
        inboundRequestMetadata = metadata;
    }

    public String getInboundRequestMetadata() {
        return inboundRequestMetadata;
    }
}
