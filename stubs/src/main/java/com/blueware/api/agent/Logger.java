// Stand-in for the APM agent API (com.blueware): the agent's logger, written to java.util.logging.
package com.blueware.api.agent;

import java.util.logging.Level;

public class Logger {

    private final java.util.logging.Logger logger = java.util.logging.Logger.getLogger("com.blueware");

    public void log(Level level, String pattern, Object... args) {
        logger.log(level, pattern, args);
    }
}
