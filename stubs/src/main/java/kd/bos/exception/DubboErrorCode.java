// Stand-in for the platform's Dubbo error codes: a code of Dubbo's RpcException and its message
// format; a code with no entry has no message.
package kd.bos.exception;

public enum DubboErrorCode {
    // RpcException.TIMEOUT_EXCEPTION; arguments: api, app, log id
    providerTimeOut(2, "Invoke %s%s timed out, logId: %s");

    private final int code;

    private final String message;

    DubboErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public static String getMsgByCode(int code, Object... args) {
        for (DubboErrorCode c : values()) {
            if (c.code == code) {
                return String.format(c.message, args);
            }
        }
        return null;
    }
}
