/*
 * Logs each message at INFO on the eu.elnerex.mapi logger, whose configured level and handlers
 * decide where it appears.
 */
package eu.elnerex.mapi.core.logging;

import java.util.logging.Logger;

/**
 * The library's log, written through java.util.logging.
 */
public final class MPALogging {

    private static final Logger LOGGER = Logger.getLogger("eu.elnerex.mapi");

    private MPALogging() {
    }

    public static void log(String message) {
        LOGGER.info(message);
    }
}
