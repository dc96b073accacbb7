/*
 * Has TERMINAL_ACTION as its only constant, the one type a LogRequest can carry besides null.
 */
package eu.elnerex.mapi.core.util;

public enum LogType {
    TERMINAL_ACTION
}
