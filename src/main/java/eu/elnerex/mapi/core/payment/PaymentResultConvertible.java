/*
 * Lets a terminal-specific response expose its data through one set of getters, which
 * PaymentAdministrationResult copies from. Every getter has a default, so an implementation
 * overrides only what its response carries. The defaults are not uniform. Most strings default to
 * "", but several, such as cardToken, payId and cardLanguageCode, default to null. Most lists
 * default to an immutable empty list, but flexoParameters, privateDataResponse and privateData
 * default to null. overallResult, passwordLevel, passwordCheck and terminalState default to
 * UNKNOWN, while requestType defaults to null.
 */
package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.PaymentAuthenticationDetails;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.TransactionDeclineInformation;
import eu.elnerex.mapi.core.api.PasswordCheck;
import eu.elnerex.mapi.core.api.PasswordLevel;
import eu.elnerex.mapi.core.api.request.Flexo;
import eu.elnerex.mapi.core.api.request.TokenItem;
import eu.elnerex.mapi.core.api.response.TransactionOverview;
import eu.elnerex.mapi.core.api.response.result.AgeVerification;
import eu.elnerex.mapi.core.api.response.result.ConfigData;
import eu.elnerex.mapi.core.api.response.result.DisplayResponse;
import eu.elnerex.mapi.core.api.response.result.ElmeVersionInfo;
import eu.elnerex.mapi.core.api.response.result.OpenPreAuthorisation;
import eu.elnerex.mapi.core.api.response.result.ReconciliationResponse;
import eu.elnerex.mapi.core.api.response.result.TerminalConfiguration;
import eu.elnerex.mapi.core.api.response.result.TerminalState;
import eu.elnerex.mapi.core.api.response.result.TrackingToken;
import eu.elnerex.mapi.core.api.response.result.TunnelResponse;
import eu.elnerex.mapi.core.api.response.result.privateData.DefaultPrivateData;
import eu.elnerex.mapi.core.api.response.result.privateData.PrivateDataResponse;
import eu.elnerex.mapi.core.payment.preAuthorisation.PreAuthReferenceRequest;
import eu.elnerex.mapi.core.requests.ResultState;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Map;

public interface PaymentResultConvertible {

    default String originalResult() {
        return "";
    }

    default String originalRequestId() {
        return "";
    }

    default String errorCode() {
        return "";
    }

    default String errorText() {
        return "";
    }

    /**
     * PaymentAdministrationResult uses this value as the state in both of its converter-based
     * factories. An implementation that does not override it therefore produces results in state
     * UNKNOWN, even through the failure factory.
     */
    default ResultState overallResult() {
        return ResultState.UNKNOWN;
    }

    default String stan() {
        return "";
    }

    default String terminalId() {
        return "";
    }

    default BigDecimal amount() {
        return BigDecimal.ZERO;
    }

    default Currency currency() {
        return null;
    }

    /**
     * Unlike amount(), which defaults to BigDecimal.ZERO, this defaults to null, so arithmetic on
     * it needs a null check first.
     */
    default BigDecimal originalAmount() {
        return null;
    }

    default boolean partialApproval() {
        return false;
    }

    default String timestamp() {
        return "";
    }

    default String acquirerId() {
        return "";
    }

    default String requestId() {
        return "";
    }

    default String cardCircuit() {
        return "";
    }

    default String cardPAN() {
        return "";
    }

    default String panHash() {
        return "";
    }

    default String expiryDate() {
        return "";
    }

    default String receiptNumber() {
        return "";
    }

    default String merchantId() {
        return "";
    }

    default String cardHolderAuthentication() {
        return "";
    }

    default String authorisationType() {
        return "";
    }

    default String approvalCode() {
        return "";
    }

    /**
     * Returns a new TransactionOverview on each call. Two calls on a default implementation give
     * distinct objects, and a change made to one is not seen through the next call.
     */
    default TransactionOverview transactionOverview() {
        return new TransactionOverview();
    }

    /**
     * Collections.emptyList() is immutable, so a caller adding to this default list gets
     * UnsupportedOperationException; the same holds for the other empty-list defaults.
     */
    default List<String> oamServerApplications() {
        return Collections.emptyList();
    }

    default List<RequestType> requestTypes() {
        return Collections.emptyList();
    }

    default String workstationId() {
        return "";
    }

    default ConfigData configData() {
        return null;
    }

    default ReconciliationResponse reconciliation() {
        return null;
    }

    default List<CardCircuits> cardCircuits() {
        return Collections.emptyList();
    }

    default String returnCode() {
        return "";
    }

    default String actionCode() {
        return "";
    }

    default String answerCode() {
        return "";
    }

    default TerminalConfiguration terminalConfiguration() {
        return null;
    }

    default TransactionDeclineInformation transactionDeclineInformation() {
        return null;
    }

    default PaymentAuthenticationDetails paymentAuthenticationDetails() {
        return null;
    }

    default String trxReferenceNumber() {
        return "";
    }

    default TrackingToken trackingToken() {
        return null;
    }

    default PasswordLevel passwordLevel() {
        return PasswordLevel.UNKNOWN;
    }

    default PasswordCheck passwordCheck() {
        return PasswordCheck.UNKNOWN;
    }

    default List<OpenPreAuthorisation> openPreAuthorisations() {
        return Collections.emptyList();
    }

    default ElmeVersionInfo elmeVersionInfo() {
        return null;
    }

    default String eReceiptUrl() {
        return "";
    }

    /**
     * A boxed Boolean with a non-null default, whereas merchantReferenceNumber below defaults to
     * null and throws NullPointerException if unboxed without a check.
     */
    default Boolean cashbackPossible() {
        return Boolean.FALSE;
    }

    default String serialNumber() {
        return "";
    }

    default String cardReadingState() {
        return "";
    }

    default String elmeErrorText() {
        return "";
    }

    default String elmeErrorCode() {
        return "";
    }

    default TerminalState terminalState() {
        return TerminalState.UNKNOWN;
    }

    default String token() {
        return "";
    }

    default Boolean merchantReferenceNumber() {
        return null;
    }

    /**
     * The primitive false is autoboxed to Boolean.FALSE, so this default matches cashbackPossible.
     */
    default Boolean regularCustomer() {
        return false;
    }

    default DisplayResponse displayResponse() {
        return null;
    }

    default AgeVerification ageVerification() {
        return null;
    }

    default String hashData() {
        return "";
    }

    default List<String> accounts() {
        return Collections.emptyList();
    }

    default String cardToken() {
        return null;
    }

    default AuthorisationResponse authorisationResponse() {
        return null;
    }

    default String cardLanguageCode() {
        return null;
    }

    /**
     * Unlike the empty-list defaults above, this one is null, and
     * success(PaymentResultConvertible) copies it unchanged into the result's flexoParameters.
     */
    default List<FlexoParameter> flexoParameters() {
        return null;
    }

    default TunnelResponse tunnelResponse() {
        return null;
    }

    default Flexo flexoResponse() {
        return null;
    }

    default String emvCustomerReceiptData() {
        return null;
    }

    default String payId() {
        return null;
    }

    default TokenItem tokenItem() {
        return null;
    }

    /**
     * Also null by default and copied unchanged by success(PaymentResultConvertible). The separate
     * privateData getter below is not read by that factory.
     */
    default List<DefaultPrivateData> privateDataResponse() {
        return null;
    }

    default OriginalHeader originalHeader() {
        return null;
    }

    default PreAuthReferenceRequest preAuthReference() {
        return null;
    }

    default String hostCorrelationID() {
        return null;
    }

    default String posCorrelationID() {
        return null;
    }

    default Map<String, String> privateDataKeyValuePairs() {
        return null;
    }

    default List<PrivateDataResponse> privateData() {
        return null;
    }

    /**
     * Defaults to null, and both converter-based factories in PaymentAdministrationResult copy it
     * into requestType unchanged.
     */
    default RequestType requestType() {
        return null;
    }
}
