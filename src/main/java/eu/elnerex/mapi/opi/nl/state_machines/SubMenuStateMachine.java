/*
 * Sends a SERVICE_MENU request and expects a ServiceResponse. All other behaviour comes from
 * OpiNlStateMachine, because only the request type is overridden.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceResponse;

/**
 * Shows the terminal's service menu.
 */
public class SubMenuStateMachine extends OpiNlStateMachine<ServiceResponse> {

    private SubMenuStateMachine() {
        super(ServiceResponse.class);
    }

    @Override
    protected RequestType requestType() {
        return RequestType.SERVICE_MENU;
    }

    public static class Builder extends OpiNlStateMachine.Builder<SubMenuStateMachine, Builder> {

        public Builder() {
            super(new SubMenuStateMachine());
        }
    }
}
