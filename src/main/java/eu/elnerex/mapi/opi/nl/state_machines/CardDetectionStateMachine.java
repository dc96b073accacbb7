/*
 * Sends a card detection request and turns the card answer into a payment-style result through the
 * shared paymentDetails helper.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.request.CardDetectionRequest;
import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceResponse;

/**
 * Waits at the terminal for a card and reports the card that was presented. An abort ends it
 * with the Aborted state.
 */
public class CardDetectionStateMachine extends OpiNlStateMachine<CardServiceResponse> {

    /**
     * Answers are read as CardServiceResponse, the type that carries the tender.
     */
    private CardDetectionStateMachine() {
        super(CardServiceResponse.class);
    }

    @Override
    protected RequestType requestType() {
        return RequestType.CARD_DETECTION;
    }

    @Override
    protected Result.ResultBuilder result(Result.ResultBuilder result, CardServiceResponse response) {
        // The answer's own RequestID is used here, and start delivers only answers whose id equals
        // the one sent, so it matches the request. A response without a tender gives null payment
        // details.
        return result.initialiseAsPaymentResult(paymentDetails(response, response.requestId()));
    }

    public static class Builder extends OpiNlStateMachine.Builder<CardDetectionStateMachine, Builder> {

        public Builder() {
            super(new CardDetectionStateMachine());
        }

        public Builder cardDetectionRequest(CardDetectionRequest cardDetectionRequest) {
            return this;
        }
    }
}
