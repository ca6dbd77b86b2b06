// Stand-in for the APM agent API (com.tingyun.*): marks a template method the agent traces.
package com.tingyun.api.agent;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Trace {
    /** Starts an action when none is running. */
    boolean dispatcher() default false;

    String actionType() default "";

    boolean excludeFromActionTrace() default false;
}
