// Stand-in for the platform's per-thread trace statistics: none are gathered here, so a thread has
// none.
package kd.bos.trace.tracer;

public class TraceStatistics {

    public static String getThreadTraceStatistic(Thread thread) {
        return null;
    }
}
