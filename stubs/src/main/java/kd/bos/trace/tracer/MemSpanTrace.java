// Stand-in for the platform's in-memory span: a span keeps its name and tags and is recorded
// when closed.
package kd.bos.trace.tracer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MemSpanTrace implements AutoCloseable {

    public static final List<MemSpanTrace> FINISHED = new CopyOnWriteArrayList<>();

    public final String type;

    public final String name;

    public final Map<String, String> tags = new ConcurrentHashMap<>();

    private MemSpanTrace(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public static MemSpanTrace create(String type, String name) {
        return new MemSpanTrace(type, name);
    }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    @Override
    public void close() {
        FINISHED.add(this);
    }
}
