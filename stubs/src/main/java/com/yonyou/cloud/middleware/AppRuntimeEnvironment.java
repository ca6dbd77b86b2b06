// Stand-in for the middleware's runtime environment (com.yonyou.cloud), written from its callers in 005_config.
package com.yonyou.cloud.middleware;

/**
 * This application's identity, read from the system properties {@code appCode} and
 * {@code providerId}; null when unset.
 */
public class AppRuntimeEnvironment
{
    public static String getAppCode()
    {
        return System.getProperty("appCode");
    }

    public static String getProviderId()
    {
        return System.getProperty("providerId");
    }
}
