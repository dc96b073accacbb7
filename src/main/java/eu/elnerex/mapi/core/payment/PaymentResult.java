/*
 * Flattens a PaymentResultConvertible into a PaymentResult. from() copies state, ids, type and
 * timestamp into the inherited Result fields, and the amount and card data into its own. Other
 * Result fields stay null. The private fields have getters only, so from() is the one place that
 * fills them, and toString includes the Result fields.
 */
package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.Result;

import java.math.BigDecimal;
import java.util.Currency;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The outcome of a payment: its request id, state, amount and card.
 */
@Getter
@Accessors(fluent = true)
@ToString(callSuper = true)
public class PaymentResult extends Result {

    private BigDecimal amount;
    private Currency currency;
    private String cardCircuit;
    private String cardPAN;
    private String expiryDate;
    private String approvalCode;
    private String acquirerId;

    public static PaymentResult from(PaymentResultConvertible convertible) {
        PaymentResult result = new PaymentResult();
        result.state = convertible.overallResult();
        result.requestId = convertible.requestId();
        result.requestType = convertible.requestType();
        result.terminalId = convertible.terminalId();
        result.timestamp = convertible.timestamp();
        // The amount is copied before the currency, which tests it: an amount of null with a
        // currency present gives a currency of null.
        result.amount = convertible.amount();
        // A currency belongs to an amount; a result without an amount has none.
        result.currency = result.amount != null ? convertible.currency() : null;
        result.cardCircuit = convertible.cardCircuit();
        result.cardPAN = convertible.cardPAN();
        result.expiryDate = convertible.expiryDate();
        result.approvalCode = convertible.approvalCode();
        result.acquirerId = convertible.acquirerId();
        return result;
    }
}
