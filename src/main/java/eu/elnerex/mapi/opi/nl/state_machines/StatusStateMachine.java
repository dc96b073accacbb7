/*
 * Sends a GET_STATUS request and, when the builder's flag is set, adds an empty
 * PreAuthorisationAdministration element that asks the terminal to list its open
 * pre-authorisations. The result hook turns whatever list comes back into OpenPreAuthorisation
 * values on an administration result. request runs when the message is built and result runs when
 * the answer arrives, both driven by OpiNlStateMachine.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.response.result.OpenPreAuthorisation;
import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.opi.nl.transfer_objects.PreAuthorisationAdministration;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceResponse;

import java.util.List;

/**
 * Asks the terminal for its status and, where asked for, its open pre-authorisations.
 */
public class StatusStateMachine extends OpiNlStateMachine<ServiceResponse> {

    /**
     * False unless Builder.requestListOfOpenPreAuthorisations sets it before the machine runs, and
     * read only in request.
     */
    private boolean requestListOfOpenPreAuthorisations;

    private StatusStateMachine() {
        super(ServiceResponse.class);
    }

    @Override
    protected RequestType requestType() {
        return RequestType.GET_STATUS;
    }

    @Override
    protected ServiceRequest.ServiceRequestBuilder<?, ?> request(ServiceRequest.ServiceRequestBuilder<?, ?> request) {
        return requestListOfOpenPreAuthorisations
                ? request.preAuthorisationAdministration(new PreAuthorisationAdministration())
                : request;
    }

    @Override
    protected Result.ResultBuilder result(Result.ResultBuilder result, ServiceResponse response) {
        PreAuthorisationAdministration administration = response.preAuthorisationAdministration();
        // There are three cases. No element in the answer gives null, which means nothing was
        // reported. An element without entries gives an empty list, which means none are open.
        // Otherwise each entry maps in order to its reference and amount, so two entries give two
        // values.
        List<OpenPreAuthorisation> openPreAuthorisations = administration == null ? null
                : administration.preAuthorisations() == null ? List.of()
                : administration.preAuthorisations().stream()
                        .map(preAuthorisation -> new OpenPreAuthorisation(preAuthorisation.reference(), preAuthorisation.amount()))
                        .toList();
        return result.initialiseAsAdministrationResult().withOpenPreAuthorisations(openPreAuthorisations);
    }

    public static class Builder extends OpiNlStateMachine.Builder<StatusStateMachine, Builder> {

        public Builder() {
            super(new StatusStateMachine());
        }

        public Builder requestListOfOpenPreAuthorisations(boolean requestListOfOpenPreAuthorisations) {
            machine.requestListOfOpenPreAuthorisations = requestListOfOpenPreAuthorisations;
            return this;
        }
    }
}
