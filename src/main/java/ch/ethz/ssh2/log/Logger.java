/*
 * Thin wrapper around a java.util.logging logger named after the given class. isDebugEnabled lets
 * callers skip building a message that FINE would drop.
 */
package ch.ethz.ssh2.log;

import java.util.logging.Level;

/**
 * Logger over java.util.logging; debug messages are logged at FINE.
 */
public class Logger
{
    private final java.util.logging.Logger log;

    private Logger(java.util.logging.Logger log)
    {
        this.log = log;
    }

    public static Logger getLogger(Class<?> c)
    {
        return new Logger(java.util.logging.Logger.getLogger(c.getName()));
    }

    public boolean isDebugEnabled()
    {
        return log.isLoggable(Level.FINE);
    }

    public void debug(String message)
    {
        log.fine(message);
    }
}
