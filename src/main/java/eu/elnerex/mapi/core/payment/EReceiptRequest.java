/*
 * An empty type that TerminalDelegate.eReceipt receives, carrying no data.
 */
package eu.elnerex.mapi.core.payment;

public class EReceiptRequest {
}
