/*
 * Service response message mapped to a ServiceResponse root element for both JAXB and Simple XML,
 * extending the shared AbstractResponse fields. Lombok generates the builder, both constructors
 * and fluent getters named after each field, with no get prefix. Every child element is marked not
 * required, so any of them may be null after parsing.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.core.api.request.Flexo;
import eu.elnerex.mapi.opi.core.shared_transfer_objects.PrivateData;

import hidden.jakarta.xml.bind.annotation.XmlElement;
import hidden.jakarta.xml.bind.annotation.XmlRootElement;
import hidden.org.simpleframework.xml.Element;
import hidden.org.simpleframework.xml.Root;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import lombok.experimental.SuperBuilder;

@XmlRootElement
@Root(name = "ServiceResponse")
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Accessors(fluent = true)
public class ServiceResponse extends AbstractResponse {

    @XmlElement
    @Element(name = "OverallStatus", required = false)
    private OverallStatus overallStatus;

    @XmlElement
    @Element(name = "Reconciliation", required = false)
    private Reconciliation reconciliation;

    @XmlElement
    @Element(name = "CardCircuitCollection", required = false)
    private ResponseCardCircuitCollection cardCircuitCollection;

    @XmlElement
    @Element(name = "PreAuthorisationAdministration", required = false)
    private PreAuthorisationAdministration preAuthorisationAdministration;

    @XmlElement
    @Element(name = "PrivateData", required = false)
    private PrivateData privateData;

    /**
     * Reuses the core Flexo type from the request API rather than a transfer object defined in
     * this package.
     */
    @XmlElement
    @Element(name = "Flexo", required = false)
    private Flexo flexo;

}
