/*
 * Has only the constant UNKNOWN, so a state of this type is that or null.
 */
package eu.elnerex.mapi.core.api.response.result;

public enum TerminalState {
    UNKNOWN
}
