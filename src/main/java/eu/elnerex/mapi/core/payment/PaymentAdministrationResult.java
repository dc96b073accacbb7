/*
 * Wraps the outcome of a payment administration request in a Result subclass whose one extra field
 * holds an optional typed payload S, and builds instances through static factories. The factories
 * take either a PaymentResultConvertible or an existing Result. From a PaymentResultConvertible,
 * getters are copied field by field into the inherited Result fields. An existing Result becomes
 * the payload, and a few of its fields are lifted onto the wrapper. The factories assign the
 * inherited fields directly, so they depend on those fields being accessible from this class.
 */
package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.Result;
import eu.elnerex.mapi.core.requests.ResultState;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * With fluent accessors the generated getter is result() and the setter is result(S), which
 * returns this for chaining, with no get or set prefix.
 */
@Accessors(fluent = true)
public class PaymentAdministrationResult<S> extends Result {

    @Getter
    @Setter
    private S result;

    public PaymentAdministrationResult() {}

    public PaymentAdministrationResult(S result) {
        this.result = result;
    }

    /**
     * The state is not fixed here: it is whatever overallResult() returns. A converter relying on
     * the interface defaults yields state UNKNOWN, terminalId "", an empty cardCircuits list and a
     * null reconciliationResponse. The typed payload stays null.
     */
    public static <S> PaymentAdministrationResult<S> success(PaymentResultConvertible paymentResultConvertible) {
        var result = new PaymentAdministrationResult<S>();
        result.state = paymentResultConvertible.overallResult();
        result.terminalId = paymentResultConvertible.terminalId();
        result.terminalConfiguration = paymentResultConvertible.terminalConfiguration();
        result.oamServerApplications = paymentResultConvertible.oamServerApplications();
        result.cardCircuits = paymentResultConvertible.cardCircuits();
        result.requestTypes = paymentResultConvertible.requestTypes();
        result.cashbackPossible = paymentResultConvertible.cashbackPossible();
        result.reconciliationResponse = paymentResultConvertible.reconciliation();
        result.passwordLevel = paymentResultConvertible.passwordLevel();
        result.passwordCheck = paymentResultConvertible.passwordCheck();
        result.elmeVersionInfo = paymentResultConvertible.elmeVersionInfo();
        result.merchantReferenceNumber = paymentResultConvertible.merchantReferenceNumber();
        result.regularCustomer = paymentResultConvertible.regularCustomer();
        result.displayResponse = paymentResultConvertible.displayResponse();
        result.eReceiptUrl = paymentResultConvertible.eReceiptUrl();
        result.openPreAuthorisations = paymentResultConvertible.openPreAuthorisations();
        result.timestamp = paymentResultConvertible.timestamp();
        result.accounts = paymentResultConvertible.accounts();
        result.authorisationResponse = paymentResultConvertible.authorisationResponse();
        result.cardLanguageCode = paymentResultConvertible.cardLanguageCode();
        result.flexoParameters = paymentResultConvertible.flexoParameters();
        result.tunnelResponse = paymentResultConvertible.tunnelResponse();
        result.tokenItem = paymentResultConvertible.tokenItem();
        result.flexoResponse = paymentResultConvertible.flexoResponse();
        result.privateDataResponse = paymentResultConvertible.privateDataResponse();
        result.originalHeader = paymentResultConvertible.originalHeader();
        result.requestId = paymentResultConvertible.requestId();
        result.transactionOverview = paymentResultConvertible.transactionOverview();
        result.requestType = paymentResultConvertible.requestType();
        return result;
    }

    /**
     * Takes the request type from the wrapped result itself; the two-argument form lets the caller
     * supply a different one.
     */
    public static <S extends Result> PaymentAdministrationResult<S> success(S successResult) {
        return success(successResult, successResult.requestType());
    }

    /**
     * Always sets SUCCESS whatever state the wrapped result holds. Only terminal id,
     * configuration, transaction overview, card circuits, open pre-authorisations, display
     * response and e-receipt URL are lifted onto the wrapper, so error code and text stay unset.
     */
    public static <S extends Result> PaymentAdministrationResult<S> success(S successResult, RequestType requestType) {
        var result = new PaymentAdministrationResult<S>();
        result.state = ResultState.SUCCESS;
        result.result = successResult;
        result.terminalId = successResult.terminalId();
        result.terminalConfiguration = successResult.terminalConfiguration();
        result.transactionOverview = successResult.transactionOverview();
        result.cardCircuits = successResult.cardCircuits();
        result.openPreAuthorisations = successResult.openPreAuthorisations();
        result.displayResponse = successResult.displayResponse();
        result.eReceiptUrl = successResult.eReceiptUrl();
        result.requestType = requestType;
        return result;
    }

    /**
     * Always sets FAILURE and copies error code, error text and request type from the wrapped
     * result, which stays reachable through result().
     */
    public static <S extends Result> PaymentAdministrationResult<S> failure(S failureResult) {
        var result = new PaymentAdministrationResult<S>();
        result.state = ResultState.FAILURE;
        result.errorCode = failureResult.errorCode();
        result.errorText = failureResult.errorText();
        result.result = failureResult;
        result.requestType = failureResult.requestType();
        return result;
    }

    /**
     * The state comes from overallResult() instead of being fixed, so it is FAILURE only when the
     * converter reports it. Only the error fields, decline information, tunnel response and
     * request type are copied, and the payload stays null.
     */
    public static <S> PaymentAdministrationResult<S> failure(PaymentResultConvertible paymentResultConvertible) {
        var result = new PaymentAdministrationResult<S>();
        result.state = paymentResultConvertible.overallResult();
        result.errorCode = paymentResultConvertible.errorCode();
        result.errorText = paymentResultConvertible.errorText();
        result.transactionDeclineInformation = paymentResultConvertible.transactionDeclineInformation();
        result.tunnelResponse = paymentResultConvertible.tunnelResponse();
        result.requestType = paymentResultConvertible.requestType();
        return result;
    }

    /**
     * Builds a bare result with no payload and no request type. The error code is the given
     * state's toString() text, so errorCode and state describe the same value.
     */
    public static <S> PaymentAdministrationResult<S> failure(ResultState resultState) {
        var result = new PaymentAdministrationResult<S>();
        result.errorCode = resultState.toString();
        result.state = resultState;
        return result;
    }

    /**
     * Prints the payload under the key resultState, followed by the inherited Result text.
     */
    @Override
    public String toString() {
        return "PaymentAdministrationResult{" +
                "resultState=" + result +
                "} " + super.toString();
    }
}
