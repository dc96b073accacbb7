package eu.elnerex.mapi.opi.nl.domain;

/**
 * Whether a result holds a payment or the answer to an administration request.
 */
public enum ResultType {
    PAYMENT,
    ADMINISTRATION
}
