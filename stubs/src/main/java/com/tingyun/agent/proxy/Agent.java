// Stand-in for the APM agent (com.tingyun.*): keeps one action per thread and records, one line each and in
// order, what the plug-ins report to it.
package com.tingyun.agent.proxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Agent {
    /** Header the agent writes into outgoing requests and reads from incoming ones. */
    public static final String CROSS_APP_HEADER = "TingyunID";

    public final List<String> recorded = Collections.synchronizedList(new ArrayList<String>());

    private final ThreadLocal<Action> action = new ThreadLocal<Action>();

    private final Logger logger = new Logger();

    public void record(String line) {
        recorded.add(line);
    }

    public Logger getLogger() {
        return logger;
    }

    public Action getAction() {
        return getAction(true);
    }

    /** The thread's action; with create, a new one when none runs. */
    public Action getAction(boolean create) {
        if (action.get() == null && create) {
            action.set(new Action(this));
        }
        return action.get();
    }

    public TracedMethod getTracedMethod() {
        return getAction().getTracedMethod();
    }

    /** Ends the thread's action, as the agent does when the method that started it returns. */
    public void endAction() {
        action.remove();
    }
}
