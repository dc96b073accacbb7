/*
 * Sends an online agent request that names an application id and optional display lines, and reads
 * the answer as a plain ServiceResponse with the default administration result.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.request.OnlineAgentRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceResponse;

/**
 * Runs one of the terminal's online agent applications with the lines it shows.
 */
public class OnlineAgentStateMachine extends OpiNlStateMachine<ServiceResponse> {

    /**
     * Set only through Builder.onlineAgentRequest and read when start builds the request, so it
     * has to be set before start.
     */
    private OnlineAgentRequest onlineAgentRequest;

    private OnlineAgentStateMachine() {
        super(ServiceResponse.class);
    }

    @Override
    protected RequestType requestType() {
        return RequestType.ONLINE_AGENT;
    }

    @Override
    protected ServiceRequest.ServiceRequestBuilder<?, ?> request(ServiceRequest.ServiceRequestBuilder<?, ?> request) {
        // Without a display request the agent gets null for its lines; the application id is
        // passed as given.
        return request.onlineAgent(new ServiceRequest.OnlineAgent(onlineAgentRequest.applicationId(),
                onlineAgentRequest.displayRequest() != null ? onlineAgentRequest.displayRequest().displayLines() : null));
    }

    public static class Builder extends OpiNlStateMachine.Builder<OnlineAgentStateMachine, Builder> {

        public Builder() {
            super(new OnlineAgentStateMachine());
        }

        public Builder onlineAgentRequest(OnlineAgentRequest onlineAgentRequest) {
            machine.onlineAgentRequest = onlineAgentRequest;
            return this;
        }
    }
}
