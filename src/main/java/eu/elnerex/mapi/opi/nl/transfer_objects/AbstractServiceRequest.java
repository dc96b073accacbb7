/*
 * Abstract base for service request messages that adds optional POSdata and PrivateData elements
 * to the fields of AbstractMessage, mapped for both JAXB and Simple XML.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.opi.core.shared_transfer_objects.PrivateData;

import hidden.jakarta.xml.bind.annotation.XmlElement;
import hidden.org.simpleframework.xml.Element;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public abstract class AbstractServiceRequest extends AbstractMessage {

    /**
     * Builder.Default makes requests created through the builder start with an empty PosData
     * instead of null.
     */
    @XmlElement
    @Element(name = "POSdata", required = false)
    @Builder.Default
    private PosData posData = new PosData();

    @XmlElement
    @Element(name = "PrivateData", required = false)
    private PrivateData privateData;

    public PosData posData() {
        return posData;
    }

    /**
     * Setters return this so that calls can be chained; both elements are optional in the XML
     * mapping.
     */
    public AbstractServiceRequest posData(PosData posData) {
        this.posData = posData;
        return this;
    }

    public PrivateData privateData() {
        return privateData;
    }

    public AbstractServiceRequest privateData(PrivateData privateData) {
        this.privateData = privateData;
        return this;
    }

}
