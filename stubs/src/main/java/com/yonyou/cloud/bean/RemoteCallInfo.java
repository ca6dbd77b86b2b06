// Stand-in for the middleware's remote-call record (com.yonyou.cloud), written from its callers in 005_config.
package com.yonyou.cloud.bean;

/**
 * One remote call an application declares: the interface, the application that serves it and its
 * provider id.
 */
public class RemoteCallInfo
{
    private String appCode;

    private String className;

    private String nameSpace;

    public String getAppCode()
    {
        return appCode;
    }

    public void setAppCode(String appCode)
    {
        this.appCode = appCode;
    }

    public String getClassName()
    {
        return className;
    }

    public void setClassName(String className)
    {
        this.className = className;
    }

    public String getNameSpace()
    {
        return nameSpace;
    }

    public void setNameSpace(String nameSpace)
    {
        this.nameSpace = nameSpace;
    }
}
