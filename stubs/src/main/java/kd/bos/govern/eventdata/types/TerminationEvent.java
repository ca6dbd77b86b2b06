// Stand-in for the platform's termination event types.
package kd.bos.govern.eventdata.types;

/**
 * Each subclass hands out one shared instance from getInstance().
 */
public abstract class TerminationEvent {

    public static class WebAutoTimeoutEvent extends TerminationEvent {
        private static final WebAutoTimeoutEvent instance = new WebAutoTimeoutEvent();

        public static WebAutoTimeoutEvent getInstance() {
            return instance;
        }
    }

    public static class RpcTimeoutEvent extends TerminationEvent {
        private static final RpcTimeoutEvent instance = new RpcTimeoutEvent();

        public static RpcTimeoutEvent getInstance() {
            return instance;
        }
    }
}
