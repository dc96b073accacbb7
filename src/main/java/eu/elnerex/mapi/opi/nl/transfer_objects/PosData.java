package eu.elnerex.mapi.opi.nl.transfer_objects;

import hidden.jakarta.xml.bind.annotation.XmlElement;
import hidden.org.simpleframework.xml.Element;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

/**
 * The point of sale's data in a request: its time stamp, shift number and language.
 */
@NoArgsConstructor
@AllArgsConstructor
public class PosData {

    @XmlElement
    @Element(name = "POSTimeStamp", required = false)
    private String posTimeStamp;

    @XmlElement
    @Element(name = "ShiftNumber", required = false)
    private String shiftNumber;

    @XmlElement
    @Element(name = "LanguageCode", required = false)
    private String languageCode;
}
