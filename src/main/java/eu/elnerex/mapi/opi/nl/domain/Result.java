/*
 * Holds the outcome of one terminal request as a value object whose fields are filled through a
 * builder. Lombok generates the getters, the builder fields and `build()`. The hand-written
 * `ResultBuilder` adds chained helpers on top of that generated builder. The `initialiseAs*`
 * helpers set `resultType` together with at most one payload field, and the `with*` helpers each
 * set a single field. Fields never set on the builder stay null in the built `Result`.
 */
package eu.elnerex.mapi.opi.nl.domain;

import eu.elnerex.mapi.core.MAPIError;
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
import eu.elnerex.mapi.core.payment.preAuthorisation.PreAuthReferenceRequest;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Because accessors are fluent, each getter carries the field's name, such as `state()` or
 * `resultType()`, with no "get" prefix. Only getters are generated, so a built `Result` has no
 * setters.
 */
@Getter
@Accessors(fluent = true)
@Builder
public class Result {

    private String state;
    private ResultType resultType;
    private String terminalId;
    private PaymentDetails paymentDetails;
    /**
     * A `Result` can nest an earlier `Result` here; this field is set through the
     * `initialiseAsAdministrationResult(Result)` helper.
     */
    private Result lastPaymentResult;
    private TransactionOverview transactionOverview;
    private TerminalConfiguration terminalConfiguration;
    private List<OpenPreAuthorisation> openPreAuthorisations;
    private List<CardCircuits> cardCircuits;
    private TransactionDeclineInformation transactionDeclineInformation;
    private TrackingToken trackingToken;
    private DisplayResponse displayResponse;
    private AuthorisationResponse authorisationResponse;
    private String cardLanguageCode;

    private MAPIError error;

    private List<FlexoParameter> flexoParameters;
    private TunnelResponse tunnelResponse;

    private String requestId;

    private TokenItem tokenItem;

    private Flexo flexoResponse;

    private PreAuthReferenceRequest preAuthReference;

    private RequestType requestType;

    /**
     * Lombok completes this class with one field and one fluent setter per `Result` field, plus
     * `build()`. The helpers below write those generated fields directly and return the same
     * builder, so calls chain and a later call overwrites an earlier value.
     */
    public static class ResultBuilder {

        /**
         * Switching type afterwards keeps this payload. For example,
         * `initialiseAsPaymentResult(d).initialiseAsAdministrationResult()` builds a result of
         * type ADMINISTRATION that still has payment details `d`.
         */
        public ResultBuilder initialiseAsPaymentResult(PaymentDetails paymentDetails) {
            this.resultType = ResultType.PAYMENT;
            this.paymentDetails = paymentDetails;
            return this;
        }

        /**
         * Leaves `paymentDetails` as it already was, which is null unless set elsewhere.
         */
        public ResultBuilder initialiseAsPaymentResult() {
            this.resultType = ResultType.PAYMENT;
            return this;
        }

        /**
         * The compiler picks among these overloads by argument type. A bare null literal matches
         * all three one-argument forms, so it needs a cast to compile.
         */
        public ResultBuilder initialiseAsAdministrationResult(Result lastPaymentResult){
            this.resultType = ResultType.ADMINISTRATION;
            this.lastPaymentResult = lastPaymentResult;
            return this;
        }

        public ResultBuilder initialiseAsAdministrationResult(TransactionOverview transactionOverview){
            this.resultType = ResultType.ADMINISTRATION;
            this.transactionOverview = transactionOverview;
            return this;
        }

        public ResultBuilder initialiseAsAdministrationResult(List<CardCircuits> cardCircuits){
            this.resultType = ResultType.ADMINISTRATION;
            this.cardCircuits = cardCircuits;
            return this;
        }

        public ResultBuilder initialiseAsAdministrationResult() {
            this.resultType = ResultType.ADMINISTRATION;
            return this;
        }

        /**
         * This writes the same field as the generated `state(...)` setter, so whichever of the two
         * runs last wins.
         */
        public ResultBuilder withState(String state) {
            this.state = state;
            return this;
        }

        public ResultBuilder withRequestType(RequestType requestType) {
            this.requestType = requestType;
            return this;
        }

        public ResultBuilder withTrackingToken(TrackingToken trackingToken) {
            this.trackingToken = trackingToken;
            return this;
        }

        public ResultBuilder withDisplayResponse(DisplayResponse displayResponse) {
            this.displayResponse = displayResponse;
            return this;
        }

        public ResultBuilder withFlexoResponse(Flexo flexoResponse) {
            this.flexoResponse = flexoResponse;
            return this;
        }

        public ResultBuilder withTunnel(TunnelResponse tunnelResponse) {
            this.tunnelResponse = tunnelResponse;
            return this;
        }

        public ResultBuilder withTransactionDeclineInformation(TransactionDeclineInformation transactionDeclineInformation) {
            this.transactionDeclineInformation = transactionDeclineInformation;
            return this;
        }

        /**
         * The list is kept as passed, and null is accepted.
         */
        public ResultBuilder withOpenPreAuthorisations(List<OpenPreAuthorisation> openPreAuthorisations) {
            this.openPreAuthorisations = openPreAuthorisations;
            return this;
        }
    }
}
