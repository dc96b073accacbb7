/*
 * Checks that status and getStatus both succeed and report the configured terminal id for the
 * three OPI terminal types, and that a terminal on a port where nothing listens ends in
 * TERMINAL_CONNECTION_LOST.
 */
package eu.elnerex.mapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.elnerex.mapi.api.TerminalService;
import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.terminal.ExternalTerminal.TerminalType;

import org.junit.jupiter.api.Test;

class StatusTest extends TerminalTestSupport {

    @Test
    void statusAndGetStatusReportTheTerminalForEachCountry() {
        // All three types talk to the same OpiTerminal, so only the library's handling of each
        // type varies between the loop's iterations.
        for (TerminalType type : new TerminalType[] {TerminalType.OPI_NL, TerminalType.OPI_DE, TerminalType.OPI_CH}) {
            Recorder status = new Recorder();
            Recorder getStatus = new Recorder();
            new TerminalService().status(terminal(type).build(), status);
            new TerminalService().getStatus(terminal(type).build(), getStatus);
            for (Recorder recorder : new Recorder[] {status, getStatus}) {
                assertEquals(ResultState.SUCCESS, recorder.success().state());
                // The expected id is the terminal id configured in the properties, which the
                // OpiTerminal puts into every answer's Terminal element.
                assertEquals("29001234", recorder.success().terminalId());
            }
        }
    }

    @Test
    void anUnreachableTerminalEndsInConnectionLost() throws Exception {
        Recorder recorder = new Recorder();
        // freePort() returns a port that was free a moment before, so the connection is refused,
        // and error() waits up to 10 s for the resulting error.
        new TerminalService().status(terminal(TerminalType.OPI_NL).port(freePort()).build(), recorder);
        assertEquals(MAPIError.TERMINAL_CONNECTION_LOST, recorder.error().error());
    }
}
