/*
 * Implements HelloService by returning a greeting built from the caller's name.
 */
package com.alibaba.dubbo.demo.hello;

public class HelloServiceImpl implements HelloService {
    @Override
    public String hello(String name) {
        // A null name yields "hello null" through string concatenation.
        return "hello " + name;
    }
}
