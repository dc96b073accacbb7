package eu.elnerex.mapi.opi.nl.state_machines;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceResponse;

/**
 * Asks the terminal to print the last ticket again. The receipts come over the connection's
 * channel 1 to the delegate's print callbacks before the answer comes.
 */
public class TicketReprintOpiNlStateMachine extends OpiNlStateMachine<ServiceResponse> {

    private TicketReprintOpiNlStateMachine() {
        super(ServiceResponse.class);
    }

    @Override
    protected RequestType requestType() {
        return RequestType.TICKET_REPRINT;
    }

    public static class Builder extends OpiNlStateMachine.Builder<TicketReprintOpiNlStateMachine, Builder> {

        public Builder() {
            super(new TicketReprintOpiNlStateMachine());
        }
    }
}
