/*
 * Sends a SUSPEND request and expects a ServiceResponse. Only requestType is overridden, so
 * request building and result handling follow OpiNlStateMachine's defaults.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceResponse;

/**
 * Suspends the terminal.
 */
public class SuspendStateMachine extends OpiNlStateMachine<ServiceResponse> {

    private SuspendStateMachine() {
        super(ServiceResponse.class);
    }

    @Override
    protected RequestType requestType() {
        return RequestType.SUSPEND;
    }

    public static class Builder extends OpiNlStateMachine.Builder<SuspendStateMachine, Builder> {

        public Builder() {
            super(new SuspendStateMachine());
        }
    }
}
