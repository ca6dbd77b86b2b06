// Stand-in for the platform's log, written to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes to the same-named java.util.logging logger.
 */
public class Log {

    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void info(String msg) {
        logger.info(msg);
    }

    public void warn(Throwable e) {
        logger.log(Level.WARNING, String.valueOf(e), e);
    }
}
