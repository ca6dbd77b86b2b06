// Stand-in for the APM agent API (com.blueware): marks a method the agent traces.
package com.blueware.api.agent;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Trace {

    boolean dispatcher() default false;
}
