// Stand-in for the APM agent (com.tingyun.*): the agent's log, written to standard error.
package com.tingyun.agent.proxy;

import java.util.regex.Matcher;

public class Logger {
    public void debug(String format, Object... args) {
        log("DEBUG", null, format, args);
    }

    public void debug(Throwable error, String format, Object... args) {
        log("DEBUG", error, format, args);
    }

    public void info(String message, Throwable error) {
        log("INFO", error, message);
    }

    private void log(String level, Throwable error, String format, Object... args) {
        for (Object arg : args) {
            format = format.replaceFirst("\\{\\}", Matcher.quoteReplacement(String.valueOf(arg)));
        }
        System.err.println("[agent " + level + "] " + format + (error == null ? "" : " " + error));
    }
}
