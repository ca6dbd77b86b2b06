// Stand-in for the platform's response header: the current thread's header entries.
package kd.bos.response;

import java.util.HashMap;

import kd.bos.util.ThreadLocals;

public class ResponseHeader extends HashMap<String, String> {

    private static final ThreadLocal<ResponseHeader> current = ThreadLocals.register(ThreadLocal.withInitial(ResponseHeader::new));

    public static ResponseHeader get() {
        return current.get();
    }
}
