/*
 * Serves both demo service interfaces from one class, answering each call with a fixed or echoed
 * value rather than any computed result.
 */
package com.alibaba.dubbo.demo.provider;

import com.alibaba.dubbo.demo.DemoService;
import com.alibaba.dubbo.demo.DemoServiceOne;
import com.alibaba.dubbo.demo.Person;

import java.util.List;

public class DemoServiceOneImpl implements
	DemoServiceOne,DemoService {


	/**
	 * Echoes the argument back unchanged, so a null name yields null.
	 */
	public String sayHello(String name) {
		return name;
	}

	@Override
	public String get(String name) {
		// The argument is ignored; every call gets the same greeting.
		return "hello world";
	}

	@Override
	public String sayHello1(String name) {
		return null;
	}

	@Override
	public byte[] sayHello2(List<String> list) {
		return new byte[0];
	}

	@Override
	public String sayHello3(Person<String> stringPerson) {
		return null;
	}
}
