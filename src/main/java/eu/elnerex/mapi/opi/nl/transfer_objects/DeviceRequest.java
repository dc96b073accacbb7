/*
 * Maps what the terminal sends on channel 1: a target device and the text lines for it. Both are
 * optional, so a request without Output, or an Output without lines, parses with null fields.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import hidden.jakarta.xml.bind.annotation.XmlElement;
import hidden.jakarta.xml.bind.annotation.XmlRootElement;
import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Element;
import hidden.org.simpleframework.xml.ElementList;
import hidden.org.simpleframework.xml.Root;

import java.util.List;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * What the terminal sends on channel 1: lines for one of the point of sale's devices.
 */
@XmlRootElement
@Root(name = "DeviceRequest")
@Getter
@Accessors(fluent = true)
public class DeviceRequest extends AbstractMessage {

    @XmlElement
    @Element(name = "Output", required = false)
    private Output output;

    @Getter
    @Accessors(fluent = true)
    public static class Output {

        /**
         * Names which of the point of sale's devices the lines are meant for, as the terminal
         * spells it.
         */
        @Attribute(name = "OutDeviceTarget", required = false)
        private String outDeviceTarget;

        /**
         * Inline, so TextLine elements sit directly inside Output with no wrapper element. The
         * list keeps the lines in order and stays null when there are none.
         */
        @ElementList(entry = "TextLine", inline = true, required = false)
        private List<String> textLines;
    }
}
