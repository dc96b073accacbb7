package eu.elnerex.mapi.opi.nl.transfer_objects;

import hidden.jakarta.xml.bind.annotation.XmlElement;
import hidden.jakarta.xml.bind.annotation.XmlRootElement;
import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Element;
import hidden.org.simpleframework.xml.ElementList;
import hidden.org.simpleframework.xml.Root;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * A request on channel 0. Besides the common parts it holds what its request type needs: an empty
 * PreAuthorisationAdministration asks for the open pre-authorisations, OnlineAgent names the
 * application and its lines, Administration the operation.
 */
@XmlRootElement
@Root(name = "ServiceRequest")
@SuperBuilder
public class ServiceRequest extends AbstractServiceRequest {

    @XmlElement
    @Element(name = "PreAuthorisationAdministration", required = false)
    private PreAuthorisationAdministration preAuthorisationAdministration;

    @XmlElement
    @Element(name = "OnlineAgent", required = false)
    private OnlineAgent onlineAgent;

    @XmlElement
    @Element(name = "Administration", required = false)
    private Administration administration;

    @AllArgsConstructor
    public static class OnlineAgent {

        @Attribute(name = "ApplicationId", required = false)
        private String applicationId;

        @ElementList(entry = "TextLine", inline = true, required = false)
        private List<String> textLines;
    }

    @AllArgsConstructor
    public static class Administration {

        @Attribute(name = "Operation", required = false)
        private String operation;
    }
}
