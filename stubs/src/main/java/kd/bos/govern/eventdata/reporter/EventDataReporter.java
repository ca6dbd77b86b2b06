// Stand-in for the platform's event reporter: a recorder that keeps what is reported.
package kd.bos.govern.eventdata.reporter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.govern.eventdata.types.TerminationEvent;

public class EventDataReporter {

    public static final List<Object[]> REPORTED = new CopyOnWriteArrayList<>();

    public static void report(TerminationEvent event, String message, Throwable e) {
        REPORTED.add(new Object[] { event, message, e });
    }
}
