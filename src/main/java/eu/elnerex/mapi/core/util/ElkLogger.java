package eu.elnerex.mapi.core.util;

import eu.elnerex.mapi.core.logging.MPALogging;

/**
 * Writes the terminal action log, one line an entry, through MPALogging. The abort flags, once
 * set, go into every entry that follows.
 */
public final class ElkLogger {

    private static final ElkLogger INSTANCE = new ElkLogger();

    private volatile boolean abortByMerchant;
    private volatile boolean abortOnNewConnection;

    private ElkLogger() {
    }

    public static ElkLogger instance() {
        return INSTANCE;
    }

    public void log(LogRequest entry) {
        MPALogging.log(entry + " abortByMerchant=" + abortByMerchant + " abortOnNewConnection=" + abortOnNewConnection);
    }

    /**
     * Logs what an uncaught exception ends, on every thread.
     */
    public void initDefaultUncaughtExceptionHandler() {
        Thread.setDefaultUncaughtExceptionHandler(
                (thread, exception) -> MPALogging.log("Uncaught exception on " + thread.getName() + ": " + exception));
    }

    public void setAbortByMerchant(boolean abortByMerchant) {
        this.abortByMerchant = abortByMerchant;
    }

    public void setAbortOnNewConnection(boolean abortOnNewConnection) {
        this.abortOnNewConnection = abortOnNewConnection;
    }
}
