package eu.elnerex.mapi.opi.nl.state_machines.abortStateMachine;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.opi.nl.state_machines.OpiNlStateMachine;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceResponse;

/**
 * Asks the terminal to abort the flow it runs; that flow ends with its own Aborted answer. A
 * silent abort tells its delegate nothing when it succeeds, so the caller hears only from the
 * aborted flow; a failed abort is reported either way.
 */
public abstract class AbortStateMachine extends OpiNlStateMachine<ServiceResponse> {

    private boolean silentAbort;

    protected AbortStateMachine() {
        super(ServiceResponse.class);
    }

    @Override
    protected RequestType requestType() {
        return RequestType.ABORT_REQUEST;
    }

    @Override
    protected void deliver(Result result) {
        if (!silentAbort || !ResultState.SUCCESS.equals(ResultState.from(result.state()))) {
            super.deliver(result);
        }
    }

    public abstract static class Builder<M extends AbortStateMachine, B extends Builder<M, B>> extends OpiNlStateMachine.Builder<M, B> {

        protected Builder(M machine) {
            super(machine);
        }

        @SuppressWarnings("unchecked")
        public B silentAbort(boolean silentAbort) {
            ((AbortStateMachine) machine).silentAbort = silentAbort;
            return (B) this;
        }
    }
}
