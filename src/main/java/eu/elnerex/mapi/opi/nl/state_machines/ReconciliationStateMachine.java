/*
 * Builds a reconciliation request whose request type depends on a closure flag set through the
 * builder. It turns the terminal's ServiceResponse into an administration result that carries one
 * total per card circuit. The base machine calls requestType to label the request and result to
 * shape the answer. transactionOverview is static and needs no machine state, so it only reads the
 * Reconciliation it is given.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.response.TransactionOverview;
import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.opi.nl.transfer_objects.Reconciliation;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceResponse;

/**
 * Asks the terminal for its totals per card circuit; with closure the terminal also closes the
 * period.
 */
public class ReconciliationStateMachine extends OpiNlStateMachine<ServiceResponse> {

    /**
     * Set by Builder.withClosure before the machine runs and false by default, so the plain
     * RECONCILIATION type is sent unless closure is asked for.
     */
    private boolean withClosure;

    private ReconciliationStateMachine() {
        super(ServiceResponse.class);
    }

    @Override
    protected RequestType requestType() {
        return withClosure ? RequestType.RECONCILIATION_WITH_CLOSURE : RequestType.RECONCILIATION;
    }

    @Override
    protected Result.ResultBuilder result(Result.ResultBuilder result, ServiceResponse response) {
        return result.initialiseAsAdministrationResult(transactionOverview(response.reconciliation()));
    }

    /**
     * The totals of a reconciliation answer; none when it has none.
     */
    static TransactionOverview transactionOverview(Reconciliation reconciliation) {
        // A new, possibly empty overview is returned instead of null when the answer has no
        // Reconciliation or no TotalAmount list. Entries keep the answer's order: two TotalAmount
        // elements give two totals, first circuit first.
        TransactionOverview overview = new TransactionOverview();
        if (reconciliation != null && reconciliation.totalAmounts() != null) {
            reconciliation.totalAmounts().forEach(total -> overview.totals().add(
                    new TransactionOverview.Total(total.cardCircuit(), total.numberPayments(), total.amount())));
        }
        return overview;
    }

    public static class Builder extends OpiNlStateMachine.Builder<ReconciliationStateMachine, Builder> {

        public Builder() {
            super(new ReconciliationStateMachine());
        }

        public Builder withClosure(boolean withClosure) {
            machine.withClosure = withClosure;
            return this;
        }
    }
}
