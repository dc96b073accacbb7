package eu.elnerex.mapi.core;

/**
 * Handed to the delegate when the terminal asks the point of sale for a customer's
 * identification or a signature.
 */
public interface Callback {
}
