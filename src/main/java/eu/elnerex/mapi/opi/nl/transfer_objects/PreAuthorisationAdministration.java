/*
 * Serves both directions. An empty instance in a ServiceRequest asks for the list, and the one in
 * an answer holds each open pre-authorisation's reference and amount.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.ElementList;

import java.math.BigDecimal;
import java.util.List;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * The open pre-authorisations; empty in a request that asks for them.
 */
@Getter
@Accessors(fluent = true)
public class PreAuthorisationAdministration {

    /**
     * Null when the answer lists none. StatusStateMachine turns that case into an empty list.
     */
    @ElementList(entry = "PreAuthorisation", inline = true, required = false)
    private List<PreAuthorisation> preAuthorisations;

    @Getter
    @Accessors(fluent = true)
    public static class PreAuthorisation {

        @Attribute(name = "Reference", required = false)
        private String reference;

        @Attribute(name = "Amount", required = false)
        private BigDecimal amount;
    }
}
