/*
 * A builder-made, getter-only record of one payment. Unset fields stay null, and the card sits in
 * a nested PaymentCard.
 */
package eu.elnerex.mapi.opi.nl.domain;

import java.math.BigDecimal;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * A payment as the terminal reports it.
 */
@Getter
@Accessors(fluent = true)
@Builder
public class PaymentDetails {

    private String requestId;
    private String workstationId;
    private String terminalId;
    private String stan;
    /**
     * Holds the amount as BigDecimal and the currency as plain text, unlike PaymentResult, which
     * holds a java.util.Currency.
     */
    private BigDecimal amount;
    private String currency;
    private String timestamp;
    private String acquirerId;
    private String merchantId;
    private String approvalCode;
    private String trxReferenceNumber;
    private String token;
    private String cardToken;
    private String hostCorrelationID;
    private String posCorrelationID;
    /**
     * The same three flags that PaymentAuthenticationDetails holds.
     */
    private Boolean requestCustomerIdentification;
    private Boolean requestCustomerSignature;
    private Boolean requestMerchantSignature;
    private PaymentCard paymentCard;
}
