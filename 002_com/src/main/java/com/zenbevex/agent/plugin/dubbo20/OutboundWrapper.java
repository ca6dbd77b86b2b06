/*
 * Lets the agent write outbound headers into a Dubbo invocation's attachments map, so they travel
 * with the request. With a null map, setHeader does nothing.
 */
package com.zenbevex.agent.plugin.dubbo20;

import com.tingyun.api.agent.HeaderType;
import com.tingyun.api.agent.OutHeaders;

import java.util.Map;

public class OutboundWrapper implements OutHeaders {
    private final Map<String,String> attachments;

    public OutboundWrapper(Map<String,String> attachments){
        this.attachments = attachments;
    }

    @Override
    public HeaderType getHeaderType() {
        return HeaderType.MESSAGE;
    }

    @Override
    public void setHeader(String name, String value) {
        if (this.attachments != null) {
            this.attachments.put(name,value);
        }
    }
}
