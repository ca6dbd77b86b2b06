// Stand-in for the platform's response header handling: merges a header into the current thread's.
package kd.bos.response;

public class ResponseHeaderManage {

    public static void merge(ResponseHeader header) {
        if (header != null) {
            ResponseHeader.get().putAll(header);
        }
    }
}
