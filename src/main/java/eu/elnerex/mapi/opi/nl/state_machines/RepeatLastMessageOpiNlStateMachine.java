/*
 * Sends a REPEAT_LAST_MESSAGE request and reads the terminal's CardServiceResponse. When that
 * answer carries a Tender, the repeated payment becomes a nested CARD_PAYMENT result inside the
 * administration result. The nested result takes its state from the answer's OverallResult and its
 * request id from OriginalHeader.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceResponse;

/**
 * Asks the terminal to repeat its last payment message; the result holds that payment as its
 * last payment result.
 */
public class RepeatLastMessageOpiNlStateMachine extends OpiNlStateMachine<CardServiceResponse> {

    private RepeatLastMessageOpiNlStateMachine() {
        super(CardServiceResponse.class);
    }

    @Override
    protected RequestType requestType() {
        return RequestType.REPEAT_LAST_MESSAGE;
    }

    @Override
    protected Result.ResultBuilder result(Result.ResultBuilder result, CardServiceResponse response) {
        // Without a Tender there is no payment to repeat, so a bare administration result is
        // returned.
        if (response.tender() == null) {
            return result.initialiseAsAdministrationResult();
        }
        // Null when the answer has no OriginalHeader, so a missing header does not stop the
        // payment from being reported.
        String paymentRequestId = response.originalHeader() != null ? response.originalHeader().requestId() : null;
        return result.initialiseAsAdministrationResult(Result.builder()
                .initialiseAsPaymentResult(paymentDetails(response, paymentRequestId))
                .withState(response.overallResult())
                .withRequestType(RequestType.CARD_PAYMENT)
                .build());
    }

    public static class Builder extends OpiNlStateMachine.Builder<RepeatLastMessageOpiNlStateMachine, Builder> {

        public Builder() {
            super(new RepeatLastMessageOpiNlStateMachine());
        }
    }
}
