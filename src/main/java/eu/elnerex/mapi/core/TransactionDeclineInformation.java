package eu.elnerex.mapi.core;

/**
 * Why the terminal declined a transaction.
 */
public class TransactionDeclineInformation {
}
