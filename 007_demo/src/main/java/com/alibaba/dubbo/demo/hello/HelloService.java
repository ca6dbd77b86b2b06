/*
 * Dubbo service contract with one method; `HelloServiceImpl` answers hello("x") with "hello x".
 */
package com.alibaba.dubbo.demo.hello;

public interface HelloService {
    String hello(String name);
}
