/*
 * Declares two operations that each map one string argument to a string result.
 */
package com.alibaba.dubbo.demo;

public interface DemoServiceOne {
    String get(String name);
    String sayHello(String name);
}
