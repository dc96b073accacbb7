/*
 * Sends an ADMINISTRATION request that names one operation taken from a
 * TerminalAdministrationRequest. The builder stores that request, and request copies its operation
 * into the outgoing message's Administration element.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.request.TerminalAdministrationRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceResponse;

/**
 * Asks the terminal to run an administration operation.
 */
public class TerminalAdministrationStateMachine extends OpiNlStateMachine<ServiceResponse> {

    /**
     * Set through Builder.administrationRequest. request dereferences it without a null check, so
     * it must be set before the machine builds its message.
     */
    private TerminalAdministrationRequest administrationRequest;

    private TerminalAdministrationStateMachine() {
        super(ServiceResponse.class);
    }

    @Override
    protected RequestType requestType() {
        return RequestType.ADMINISTRATION;
    }

    @Override
    protected ServiceRequest.ServiceRequestBuilder<?, ?> request(ServiceRequest.ServiceRequestBuilder<?, ?> request) {
        // The operation string becomes the Operation attribute: "Initialisation" is sent as
        // <Administration Operation="Initialisation"/>, as AdministrationFlowsTest checks.
        return request.administration(new ServiceRequest.Administration(administrationRequest.operation()));
    }

    public static class Builder extends OpiNlStateMachine.Builder<TerminalAdministrationStateMachine, Builder> {

        public Builder() {
            super(new TerminalAdministrationStateMachine());
        }

        public Builder administrationRequest(TerminalAdministrationRequest administrationRequest) {
            machine.administrationRequest = administrationRequest;
            return this;
        }
    }
}
