package eu.elnerex.mapi.core.terminal;

import eu.elnerex.mapi.core.virtual_socket.OpiCommunicationDelegate;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * A terminal and how to reach it: host and port for channel 0, and the device port on which the
 * library listens for the terminal's channel 1.
 */
@Getter
@Accessors(fluent = true)
@Builder
public class ExternalTerminal {

    private TerminalType terminalType;
    private String host;
    private int port;
    private Integer devicePort;
    private String workstationId;
    private String shiftNumber;
    private String languageCode;
    private TerminalAccessedBy terminalAccessedBy;
    private OpiCommunicationDelegate communicationDelegate;

    public enum TerminalType {
        ATTENDED_OPI_NL,
        UNATTENDED_OPI_NL,
        OPI_NL,
        ATTENDED_OPI_DE,
        UNATTENDED_OPI_DE,
        OPI_DE,
        ATTENDED_OPI_CH,
        OPI_CH
    }
}
