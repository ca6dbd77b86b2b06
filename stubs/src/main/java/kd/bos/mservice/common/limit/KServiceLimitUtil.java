// Stand-in for the platform's service limits: the payload limit comes from system property
// mservice.limit.size (default 8 MB, Dubbo's own default payload).
package kd.bos.mservice.common.limit;

public class KServiceLimitUtil {

    public static long getLimitSize() {
        return Long.getLong("mservice.limit.size", 8 * 1024 * 1024);
    }
}
