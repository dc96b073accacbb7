/*
 * Sends a START_MENU request and expects a ServiceResponse. Only requestType is overridden, so
 * building the request and shaping the result are left to OpiNlStateMachine.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceResponse;

/**
 * Shows the terminal's start menu.
 */
public class StartMenuStateMachine extends OpiNlStateMachine<ServiceResponse> {

    private StartMenuStateMachine() {
        super(ServiceResponse.class);
    }

    @Override
    protected RequestType requestType() {
        return RequestType.START_MENU;
    }

    public static class Builder extends OpiNlStateMachine.Builder<StartMenuStateMachine, Builder> {

        public Builder() {
            super(new StartMenuStateMachine());
        }
    }
}
