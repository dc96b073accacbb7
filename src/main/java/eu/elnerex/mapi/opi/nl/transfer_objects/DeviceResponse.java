package eu.elnerex.mapi.opi.nl.transfer_objects;

import hidden.jakarta.xml.bind.annotation.XmlRootElement;
import hidden.org.simpleframework.xml.Root;

import lombok.experimental.SuperBuilder;

/**
 * The point of sale's answer to a DeviceRequest.
 */
@XmlRootElement
@Root(name = "DeviceResponse")
@SuperBuilder
public class DeviceResponse extends AbstractResponse {
}
