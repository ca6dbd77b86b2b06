// Stand-in for the middleware's string helpers (com.yonyou.cloud), written from its callers in 005_config.
package com.yonyou.cloud.utils;

public class StringUtils
{
    /**
     * True for null, empty or whitespace only.
     */
    public static boolean isBlank(String str)
    {
        return str == null || str.trim().isEmpty();
    }
}
