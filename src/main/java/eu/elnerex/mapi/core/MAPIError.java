/*
 * A fixed set of error codes. ValidationException uses description() as its message, and Error
 * wraps a code for the delegate.
 */
package eu.elnerex.mapi.core;

/**
 * Errors the library reports to a delegate, each with a text for the caller.
 */
public enum MAPIError {
    UNSUPPORTED("The operation is not supported for this terminal"),
    INVALID_WORKSTATION_ID("The terminal has no workstation id"),
    SHIFTNUMBER_REQUIRED("The terminal has no shift number"),
    NOT_A_FLOW_HAPPENING("There is no flow to abort"),
    SECONDARY_FLOW_ALREADY_HAPPENING("An abort is already running"),
    /**
     * Reported when a send fails, or when the connection closes while an exchange still waits.
     */
    TERMINAL_CONNECTION_LOST("The connection to the terminal failed or was lost"),
    /**
     * Reported when an exchange's timer fires before any channel-0 message answers it.
     */
    TERMINAL_TIMEOUT("The terminal did not answer in time"),
    TERMINAL_REQUEST_FAILED("The terminal did not complete the request"),
    REQUEST_ID_NOT_EQUAL("The last payment has another request id");

    private final String description;

    MAPIError(String description) {
        this.description = description;
    }

    public String description() {
        return description;
    }
}
