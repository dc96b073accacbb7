/*
 * The two stages a LogRequest entry can record in terminal_action_status.
 */
package eu.elnerex.mapi.core.util;

public enum LogStatus {
    INITIATED,
    COMPLETED
}
