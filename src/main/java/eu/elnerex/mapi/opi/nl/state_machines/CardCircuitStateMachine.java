/*
 * Requests the terminal's accepted card circuits and returns them as an administration result that
 * holds a list of CardCircuits.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.payment.CardCircuits;
import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceResponse;

import java.util.List;

/**
 * Asks the terminal which card circuits it accepts.
 */
public class CardCircuitStateMachine extends OpiNlStateMachine<ServiceResponse> {

    /**
     * Private, so instances come only from Builder; it fixes ServiceResponse as the type the
     * answer is read into.
     */
    private CardCircuitStateMachine() {
        super(ServiceResponse.class);
    }

    @Override
    protected RequestType requestType() {
        return RequestType.GET_CARD_CIRCUITS;
    }

    @Override
    protected Result.ResultBuilder result(Result.ResultBuilder result, ServiceResponse response) {
        // A missing collection, or one without entries, yields an empty list rather than null;
        // otherwise each entry is wrapped by the CardCircuits constructor.
        List<CardCircuits> cardCircuits = response.cardCircuitCollection() == null
                || response.cardCircuitCollection().cardCircuits() == null ? List.of()
                : response.cardCircuitCollection().cardCircuits().stream().map(CardCircuits::new).toList();
        return result.initialiseAsAdministrationResult(cardCircuits);
    }

    public static class Builder extends OpiNlStateMachine.Builder<CardCircuitStateMachine, Builder> {

        public Builder() {
            super(new CardCircuitStateMachine());
        }
    }
}
