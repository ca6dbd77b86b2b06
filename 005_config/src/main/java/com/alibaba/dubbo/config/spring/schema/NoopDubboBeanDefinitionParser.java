/*
 * Accepts Dubbo configuration elements that need no handling and returns null from parse. Spring
 * therefore registers no bean definition for them, and XML files in Dubbo's layout still load.
 */
package com.alibaba.dubbo.config.spring.schema;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/**
 * 无操作型bean.此类为占位使用, 且不会在springContext中注册对象, 目的是兼容dubbo的配置文件结构
 */
public class NoopDubboBeanDefinitionParser implements BeanDefinitionParser
{

    /** (non-Javadoc)
     * @see org.springframework.beans.factory.xml.BeanDefinitionParser#parse(org.w3c.dom.Element, org.springframework.beans.factory.xml.ParserContext)
     */
    @Override
    public BeanDefinition parse(Element element, ParserContext parserContext)
    {
        return null;
    }

}
