/*
 * Holds a name and a map from string keys to lists of integers.
 */
package com.alibaba.dubbo.demo;

import java.util.List;
import java.util.Map;

public class Person<T> {
    private String name;
    private Map<String,List<Integer>> map;

}
