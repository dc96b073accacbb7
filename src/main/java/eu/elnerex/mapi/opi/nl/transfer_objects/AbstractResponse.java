package eu.elnerex.mapi.opi.nl.transfer_objects;

import hidden.jakarta.xml.bind.annotation.XmlAttribute;
import hidden.jakarta.xml.bind.annotation.XmlElement;
import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.Element;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import lombok.experimental.SuperBuilder;

/**
 * An answer: the attributes of its request, the overall result and the terminal that gave it.
 */
@SuperBuilder
@NoArgsConstructor
@Getter
@Accessors(fluent = true)
public abstract class AbstractResponse extends AbstractMessage {

    @XmlAttribute
    @Attribute(name = "OverallResult")
    private String overallResult;

    @XmlElement
    @Element(name = "Terminal", required = false)
    private Terminal terminal;

    /**
     * The terminal's id, or null when the answer names no terminal.
     */
    public String terminalId() {
        return terminal != null ? terminal.terminalId() : null;
    }

    @Getter
    @Accessors(fluent = true)
    public static class Terminal {

        @Attribute(name = "TerminalID", required = false)
        private String terminalId;
    }
}
