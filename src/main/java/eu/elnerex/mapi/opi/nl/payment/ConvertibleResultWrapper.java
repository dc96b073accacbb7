/*
 * Adapts a parsed Result to the PaymentResultConvertible interface by reading each value from the
 * wrapped object whenever it is asked for; nothing is cached. Most transaction and card values
 * come from result.paymentDetails(), and those accessors return null when the details are absent.
 * Values held directly on the Result are passed through as returned. A few values are not taken
 * from the Result at all and always come back as null.
 */
package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.PaymentAuthenticationDetails;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.TransactionDeclineInformation;
import eu.elnerex.mapi.core.api.request.Flexo;
import eu.elnerex.mapi.core.api.request.TokenItem;
import eu.elnerex.mapi.core.api.response.TransactionOverview;
import eu.elnerex.mapi.core.api.response.result.DisplayResponse;
import eu.elnerex.mapi.core.api.response.result.OpenPreAuthorisation;
import eu.elnerex.mapi.core.api.response.result.TerminalConfiguration;
import eu.elnerex.mapi.core.api.response.result.TrackingToken;
import eu.elnerex.mapi.core.api.response.result.TunnelResponse;
import eu.elnerex.mapi.core.payment.AuthorisationResponse;
import eu.elnerex.mapi.core.payment.CardCircuits;
import eu.elnerex.mapi.core.payment.FlexoParameter;
import eu.elnerex.mapi.core.payment.PaymentResultConvertible;
import eu.elnerex.mapi.core.payment.preAuthorisation.PreAuthReferenceRequest;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.opi.nl.domain.Result;

import hidden.org.apache.commons.lang3.StringUtils;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;

/**
 * The class wraps a {@link Result} object as a {@link PaymentResultConvertible}.
 */
public class ConvertibleResultWrapper implements PaymentResultConvertible {
    /**
     * The only state; every accessor reads through this reference on each call.
     */
    private final Result result;


    /**
     * The result is stored without a null check, so a null result makes every accessor that reads
     * it throw NullPointerException.
     */
    public ConvertibleResultWrapper(final Result result) {
        this.result = result;
    }

    /**
     * State of the last payment result.
     */
    @Override
    public String originalResult() {
        // Reads the last payment result rather than this result's own state, which overallResult
        // uses instead.
        return result.lastPaymentResult().state();
    }

    /**
     * RequestId of the last payment result.
     */
    @Override
    public String originalRequestId() {
        // Taken from the last payment result's details, whereas requestId() uses this result's own
        // details or its own request id.
        return result.lastPaymentResult().paymentDetails().requestId();
    }

    /**
     * Error code
     */
    @Override
    public String errorCode() {
        // Error code, error text, PAN hash and receipt number are not read from the Result and
        // always return null.
        return null;
    }

    /**
     * Error text
     */
    @Override
    public String errorText() {
        return null;
    }

    /**
     * Overall result
     */
    @Override
    public ResultState overallResult() {
        // The raw state string is converted by ResultState.from, which decides how an unrecognised
        // value is mapped.
        return ResultState.from(result.state());
    }

    /**
     * System Trace number
     */
    @Override
    public String stan() {
        if (result.paymentDetails() != null) {
            return result.paymentDetails().stan();
        }

        return null;
    }

    /**
     * Terminal id, from the payment details or else from the result.
     */
    @Override
    public String terminalId() {
        // Payment details take precedence: when they exist, their terminal id is returned even if
        // it is null or empty, and the result's own terminal id is consulted only when the details
        // are absent.
        if (result.paymentDetails() != null) {
            return result.paymentDetails().terminalId();
        }
        // An empty terminal id on the result becomes null, so callers never receive "" from this
        // fallback.
        if (StringUtils.isNotEmpty(result.terminalId())) {
            return result.terminalId();
        }

        return null;
    }

    /**
     * Get the processed amount.
     */
    @Override
    public BigDecimal amount() {
        if (result.paymentDetails() != null) {
            return result.paymentDetails().amount();
        }

        return null;
    }

    /**
     * Get the currency.
     */
    @Override
    public Currency currency() {
        if (result.paymentDetails() != null) {
            // Currency.getInstance expects an ISO 4217 code, for example "EUR"; it throws
            // NullPointerException for a null code and IllegalArgumentException for an unknown
            // one, so a bad currency in the details fails here rather than returning null.
            return Currency.getInstance(result.paymentDetails().currency());
        }

        return null;
    }

    @Override
    public String timestamp() {
        if (result.paymentDetails() != null) {
            return result.paymentDetails().timestamp();
        }

        return null;
    }

    @Override
    public String acquirerId() {
        if (result.paymentDetails() != null) {
            return result.paymentDetails().acquirerId();
        }

        return null;
    }

    @Override
    public String requestId() {
        if (result.paymentDetails() != null) {
            return result.paymentDetails().requestId();
        }

        // Unlike the other detail accessors, this one falls back to the result's own request id
        // instead of returning null when the details are missing.
        return result.requestId();
    }

    @Override
    public String workstationId() {
        if (result.paymentDetails() != null) {
            return result.paymentDetails().workstationId();
        }

        return null;
    }

    @Override
    public String cardCircuit() {
        // Each link of the chain is checked, so a missing details or card object yields null
        // instead of a NullPointerException.
        if (result.paymentDetails() != null && result.paymentDetails().paymentCard() != null && result.paymentDetails().paymentCard().cardCircuit() != null) {
            return result.paymentDetails().paymentCard().cardCircuit();
        }

        return null;
    }

    @Override
    public String cardPAN() {
        // The PAN is returned exactly as the card object holds it; no masking or hashing happens
        // here.
        if (result.paymentDetails() != null && result.paymentDetails().paymentCard() != null) {
            return result.paymentDetails().paymentCard().pan();
        }

        return null;
    }

    @Override
    public String panHash() {
        return null;
    }

    @Override
    public String expiryDate() {
        if (result.paymentDetails() != null && result.paymentDetails().paymentCard() != null) {
            return result.paymentDetails().paymentCard().expiryDate();
        }

        return null;
    }

    @Override
    public String receiptNumber() {
        return null;
    }

    @Override
    public String merchantId() {
        if (result.paymentDetails() != null) {
            return result.paymentDetails().merchantId();
        }

        return null;
    }

    @Override
    public String approvalCode() {
        if (result.paymentDetails() != null) {
            return result.paymentDetails().approvalCode();
        }

        return null;
    }

    @Override
    public TransactionOverview transactionOverview() {
        // Returned exactly as the result returns it, with no null handling; the same applies to
        // the other pass-through accessors below.
        return result.transactionOverview();
    }

    @Override
    public List<CardCircuits> cardCircuits() {
        return result.cardCircuits();
    }

    @Override
    public TerminalConfiguration terminalConfiguration() {
        return result.terminalConfiguration();
    }

    @Override
    public TransactionDeclineInformation transactionDeclineInformation() {
        return result.transactionDeclineInformation();
    }

    @Override
    public PaymentAuthenticationDetails paymentAuthenticationDetails() {
        // An authentication object is built only when all three request flags are present; if any
        // one of them is null, null is returned rather than a partially filled object.
        if (result.paymentDetails() != null && result.paymentDetails().requestCustomerIdentification() != null && result.paymentDetails()
            .requestCustomerSignature() != null && result.paymentDetails().requestMerchantSignature() != null) {
            return new PaymentAuthenticationDetails(result.paymentDetails().requestCustomerIdentification(),
                result.paymentDetails().requestCustomerSignature(), result.paymentDetails().requestMerchantSignature());
        }

        return null;
    }

    @Override
    public String trxReferenceNumber() {
        if (result.paymentDetails() != null) {
            return result.paymentDetails().trxReferenceNumber();
        }

        return null;
    }

    @Override
    public TrackingToken trackingToken() {
        return result.trackingToken();
    }

    @Override
    public List<OpenPreAuthorisation> openPreAuthorisations() {
        return result.openPreAuthorisations();
    }

    @Override
    public String token() {
        if (result.paymentDetails() != null) {
            // Token and card token are read separately from the details; one does not fall back to
            // the other.
            return result.paymentDetails().token();
        }

        return null;
    }

    @Override
    public DisplayResponse displayResponse() {
        return result.displayResponse();
    }

    @Override
    public String cardToken() {
        if (result.paymentDetails() != null) {
            return result.paymentDetails().cardToken();
        }

        return null;
    }

    @Override
    public AuthorisationResponse authorisationResponse() {
        return result.authorisationResponse();
    }

    @Override
    public String cardLanguageCode() {
        return result.cardLanguageCode();
    }

    @Override
    public List<FlexoParameter> flexoParameters() {
        return result.flexoParameters();
    }

    @Override
    public TunnelResponse tunnelResponse() {
        return result.tunnelResponse();
    }

    @Override
    public Flexo flexoResponse() {
        return result.flexoResponse();
    }

    @Override
    public TokenItem tokenItem() {
        return result.tokenItem();
    }

    @Override
    public String hostCorrelationID() {
        // Host and POS correlation ids both come from the payment details and are null whenever
        // those details are absent.
        if (result.paymentDetails() != null) {
            return result.paymentDetails().hostCorrelationID();
        }

        return null;
    }

    @Override
    public String posCorrelationID() {
        if (result.paymentDetails() != null) {
            return result.paymentDetails().posCorrelationID();
        }

        return null;
    }

    @Override
    public PreAuthReferenceRequest preAuthReference() {
        return result.preAuthReference();
    }

    @Override
    public RequestType requestType() {
        // Read from the top level of the result, not from the payment details, so it is available
        // even when no details exist.
        return result.requestType();
    }
}
