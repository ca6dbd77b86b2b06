// Stand-in for the APM agent API (com.blueware): the agent as plug-ins see it, giving its logger.
package com.blueware.api.agent;

public class Agent {

    private final Logger logger = new Logger();

    public Logger getLogger() {
        return logger;
    }
}
