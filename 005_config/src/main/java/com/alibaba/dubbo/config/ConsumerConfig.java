package com.alibaba.dubbo.config;

/**
 * ConsumerConfig
 */
public class ConsumerConfig
{
    /**
     * Plain holder of three string values. Only getters are declared, so each returns null until
     * its field is assigned.
     */
    private String interfaceClass;

    private String id;

    private String group;

    /**
     * @return the interfaceClass
     */
    public String getInterfaceClass()
    {
        return interfaceClass;
    }

    /**
     * @return the id
     */
    public String getId()
    {
        return id;
    }

    /**
     * @return the group
     */
    public String getGroup()
    {
        return group;
    }
}
