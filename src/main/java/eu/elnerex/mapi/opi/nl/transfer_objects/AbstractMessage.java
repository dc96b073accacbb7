package eu.elnerex.mapi.opi.nl.transfer_objects;

import hidden.jakarta.xml.bind.annotation.XmlAttribute;
import hidden.org.simpleframework.xml.Attribute;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import lombok.experimental.SuperBuilder;

/**
 * The attributes every OPI message carries: the request type by its protocol name, the
 * workstation and the request id that pairs an answer with its request.
 */
@SuperBuilder
@NoArgsConstructor
@Getter
@Accessors(fluent = true)
public abstract class AbstractMessage {

    @XmlAttribute
    @Attribute(name = "RequestType")
    private String requestType;

    @XmlAttribute
    @Attribute(name = "WorkstationID", required = false)
    private String workstationId;

    @XmlAttribute
    @Attribute(name = "RequestID")
    private String requestId;
}
