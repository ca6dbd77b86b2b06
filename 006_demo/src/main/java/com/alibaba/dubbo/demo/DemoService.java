/*
 * Declares greeting-style operations that take a name, a list of names, or a generic Person.
 */
package com.alibaba.dubbo.demo;

import java.util.List;

public interface DemoService {
    String sayHello(String name);

    String sayHello1(String name);

    byte[] sayHello2(List<String> name);

    /**
     * 复杂对象接口
     */
    String sayHello3(Person<String> person);
}
