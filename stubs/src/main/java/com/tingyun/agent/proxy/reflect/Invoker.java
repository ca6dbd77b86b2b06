// Stand-in for the APM agent (com.tingyun.*): finds a method on an object's class or its superclasses.
package com.tingyun.agent.proxy.reflect;

import java.lang.reflect.Method;

public final class Invoker {
    private Invoker() {
    }

    /** The first method of that name, nearest class first. */
    public static Method getAccessibleMethodByName(Object target, String name) throws NoSuchMethodException {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + name);
    }

    public static Method getAccessibleMethodByName(Object target, String name, Class<?>[] parameterTypes)
            throws NoSuchMethodException {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + name);
    }
}
