/*
 * Reports a card's UID through a TokenDelegate instead of the administration delegate. result
 * takes the UID from the tender's authorisation and stores it as the Result's TokenItem; deliver
 * then hands either that item or an error to the token delegate.
 */
package eu.elnerex.mapi.opi.nl.state_machines.ReadUIDStateMachine;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.request.TokenItem;
import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.opi.nl.state_machines.OpiNlStateMachine;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceResponse;

/**
 * Reads the UID of a Mifare card at the terminal and hands it to the token delegate.
 */
public class ReadUIDStateMachine extends OpiNlStateMachine<CardServiceResponse> {

    /**
     * Set by Builder.initialiseAsTokenFlow; deliver uses it for every outcome, so it has to be set
     * before start.
     */
    private TokenDelegate tokenDelegate;

    private ReadUIDStateMachine() {
        super(CardServiceResponse.class);
    }

    @Override
    protected RequestType requestType() {
        return RequestType.CARD_READ;
    }

    @Override
    protected Result.ResultBuilder result(Result.ResultBuilder result, CardServiceResponse response) {
        // No tender or no authorisation gives a TokenItem with a null UID, which deliver still
        // passes on as success when the state is successful.
        String uid = response.tender() != null && response.tender().authorisation() != null
                ? response.tender().authorisation().cardUid() : null;
        return result.initialiseAsAdministrationResult().tokenItem(new TokenItem(uid));
    }

    @Override
    protected void deliver(Result result) {
        if (ResultState.SUCCESS.equals(ResultState.from(result.state()))) {
            tokenDelegate.onTokenSuccess(result.tokenItem());
        } else {
            // A non-success carries no result and no UID, only TERMINAL_REQUEST_FAILED.
            tokenDelegate.onError(new Error(MAPIError.TERMINAL_REQUEST_FAILED));
        }
    }

    public static class Builder extends OpiNlStateMachine.Builder<ReadUIDStateMachine, Builder> {

        public Builder() {
            super(new ReadUIDStateMachine());
        }

        public Builder initialiseAsTokenFlow(TokenDelegate tokenDelegate) {
            machine.tokenDelegate = tokenDelegate;
            return this;
        }
    }
}
