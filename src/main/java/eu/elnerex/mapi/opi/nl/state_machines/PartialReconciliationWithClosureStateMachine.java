/*
 * Requests a partial reconciliation with closure and builds its result from the answer's
 * reconciliation part, using the same conversion as ReconciliationStateMachine.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceResponse;

/**
 * Closes part of the period and reports its totals per card circuit.
 */
public class PartialReconciliationWithClosureStateMachine extends OpiNlStateMachine<ServiceResponse> {

    /**
     * Private; only Builder creates it, fixing ServiceResponse as the answer type.
     */
    private PartialReconciliationWithClosureStateMachine() {
        super(ServiceResponse.class);
    }

    @Override
    protected RequestType requestType() {
        return RequestType.PARTIAL_RECONCILIATION_WITH_CLOSURE;
    }

    @Override
    protected Result.ResultBuilder result(Result.ResultBuilder result, ServiceResponse response) {
        // response.reconciliation() goes to transactionOverview as it is, and its output becomes
        // the administration result's content.
        return result.initialiseAsAdministrationResult(ReconciliationStateMachine.transactionOverview(response.reconciliation()));
    }

    public static class Builder extends OpiNlStateMachine.Builder<PartialReconciliationWithClosureStateMachine, Builder> {

        public Builder() {
            super(new PartialReconciliationWithClosureStateMachine());
        }
    }
}
