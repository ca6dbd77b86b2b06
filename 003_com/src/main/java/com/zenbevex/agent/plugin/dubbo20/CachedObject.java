/*
 * Holds the token and segment that FutureAdapter opens for a call, so ResponseFuture's callback
 * can close both.
 */
package com.zenbevex.agent.plugin.dubbo20;

import com.tingyun.api.agent.Segment;
import com.tingyun.api.agent.Token;

public class CachedObject {

    public Segment segment;
    public Token token;

    public CachedObject(Token token, Segment segment) {
        this.token = token;
        this.segment = segment;
    }
}
