// Stand-in for the platform's slow thresholds: milliseconds from system property slowtime.<type>
// (default 3000).
package kd.bos.trace.tracer;

public class SlowConfig {

    public static long getSlowTime(String type) {
        return Long.getLong("slowtime." + type, 3000);
    }
}
