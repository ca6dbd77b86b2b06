// Stand-in for the platform's transactions. No transaction is opened here, so the propagation is
// NOT_SUPPORTED and nothing can leak; the cross-call flag and the response exception are held per
// thread.
package kd.bos.db.tx;

public class TX {

    private static final ThreadLocal<Boolean> crossCallerHasTransaction = ThreadLocal.withInitial(() -> false);

    private static final ThreadLocal<Throwable> responseException = new ThreadLocal<>();

    public static Propagation getPropagation() {
        return Propagation.NOT_SUPPORTED;
    }

    public static boolean __isCrossCallerHasTransaction() {
        return crossCallerHasTransaction.get();
    }

    public static void __setCrossCallerHasTransaction(boolean value) {
        crossCallerHasTransaction.set(value);
    }

    public static void setResponseException(Throwable t) {
        responseException.set(t);
    }

    public static Throwable getResponseException() {
        return responseException.get();
    }

    public static void checkLeak() {
    }
}
