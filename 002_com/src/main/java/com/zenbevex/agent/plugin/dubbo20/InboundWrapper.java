/*
 * Exposes the attachments of an incoming Dubbo invocation to the agent as message-type inbound
 * headers. Each header is read straight from the map, and canBack is false.
 */
package com.zenbevex.agent.plugin.dubbo20;

import com.tingyun.api.agent.HeaderType;
import com.tingyun.api.agent.InHeaders;

import java.util.Map;

public class InboundWrapper implements InHeaders {
    private final Map<String,String> attachments;

    public InboundWrapper(Map<String,String> attachments){
        this.attachments = attachments;
    }

    @Override
    public HeaderType getHeaderType() {
        return HeaderType.MESSAGE;
    }

    @Override
    public String getHeader(String name) {
        return attachments.get(name);
    }

    @Override
    public boolean canBack() {
        return false;
    }
}
