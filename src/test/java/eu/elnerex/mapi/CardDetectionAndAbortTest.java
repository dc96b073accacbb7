/*
 * Runs card detection against the OpiTerminal in standIn and aborts it in several ways. Each test
 * checks which recorder gets which event: the abort's own, and the aborted detection's ABORTED or
 * error result. The before-each step restarts standIn with a long card wait, so a detection stays
 * open until it is aborted. The last test uses a socket that accepts a connection and never
 * answers, to show that an unanswered abort still ends the flow.
 */
package eu.elnerex.mapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.elnerex.mapi.api.TerminalService;
import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.request.CardDetectionRequest;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.terminal.ExternalTerminal.TerminalType;
import eu.elnerex.mapi.stubs.OpiTerminal;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CardDetectionAndAbortTest extends TerminalTestSupport {

    private final TerminalService service = new TerminalService();

    /**
     * An 8000 ms card wait keeps the detection pending long enough to abort. The restart is needed
     * because the property is read when standIn starts.
     */
    @BeforeEach
    void waitLongForACard() throws IOException {
        standIn.close();
        properties.setProperty("cardDetectionWaitMillis", "8000");
        standIn = OpiTerminal.start(properties);
    }

    /**
     * Polls every 20 ms, for up to 10 s, until CardDetection was recorded, so that an abort cannot
     * reach the terminal before the flow it must end.
     */
    private Recorder detectCard(ExternalTerminal terminal) throws InterruptedException {
        Recorder detection = new Recorder();
        service.cardDetection(terminal, new CardDetectionRequest(), detection);
        long end = System.currentTimeMillis() + 10_000;
        while (!requestTypes().contains("CardDetection")) {
            assertTrue(System.currentTimeMillis() < end, "no CardDetection reached the stand-in");
            Thread.sleep(20);
        }
        return detection;
    }

    /**
     * A recorder that answers an error at once with another abort, whose outcome goes to next.
     */
    private Recorder abortingOnError(ExternalTerminal terminal, Recorder next) {
        return new Recorder() {
            @Override
            public void onError(MAPIError error) {
                // Started before super.onError records the error, so the next abort is already
                // under way when the outer recorder reports.
                service.abort(false, terminal, next);
                super.onError(error);
            }
        };
    }

    private void assertAborted(Recorder detection) {
        assertEquals(ResultState.ABORTED, detection.error().result().state());
    }

    @Test
    void cardDetectionReportsThePresentedCard() throws IOException {
        // A 200 ms wait makes standIn present its card soon, so the detection succeeds instead of
        // waiting.
        standIn.close();
        properties.setProperty("cardDetectionWaitMillis", "200");
        standIn = OpiTerminal.start(properties);
        Recorder recorder = new Recorder();
        service.cardDetection(terminal(), new CardDetectionRequest(), recorder);
        PaymentResult card = (PaymentResult) recorder.success().result();
        assertEquals("MAESTRO", card.cardCircuit());
        // The PAN arrives already masked and is passed on as the terminal sent it.
        assertEquals("6731XXXXXXXXXXX5678", card.cardPAN());
        assertEquals("12/28", card.expiryDate());
    }

    @Test
    void abortEndsAWaitingCardDetection() throws InterruptedException {
        Recorder detection = detectCard(terminal());
        Recorder abort = new Recorder();
        service.abort(false, terminal(), abort);
        assertEquals(ResultState.SUCCESS, abort.success().state());
        assertAborted(detection);
    }

    @Test
    void aSilentAbortReportsOnlyThroughTheAbortedFlow() throws InterruptedException {
        Recorder detection = detectCard(terminal());
        Recorder abort = new Recorder();
        service.abort(true, terminal(), abort);
        assertAborted(detection);
        // Gives any late event 300 ms to reach the abort recorder. A successful silent abort must
        // deliver nothing, while the detection still ends as ABORTED.
        Thread.sleep(300);
        assertEquals(List.of(), abort.events());
    }

    @Test
    void abortWithoutAFlowOrBesideAnotherAbortIsRefused() throws InterruptedException {
        Recorder none = new Recorder();
        service.abort(false, terminal(), none);
        // With no flow running, the refusal arrives both as a "mapiError" event and as the error
        // result.
        assertEquals(MAPIError.NOT_A_FLOW_HAPPENING, none.<MAPIError>await("mapiError"));
        assertEquals(MAPIError.NOT_A_FLOW_HAPPENING, none.error().error());

        Recorder detection = detectCard(terminal());
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        service.abort(false, terminal(), first);
        service.abort(false, terminal(), second);
        // A second abort while the first is pending is refused, because only one secondary flow
        // may run beside the primary one.
        assertEquals(MAPIError.SECONDARY_FLOW_ALREADY_HAPPENING, second.error().error());
        // Waits for the first abort's success and the detection's error, so that no flow remains
        // when the last abort is sent.
        first.success();
        detection.error();

        Recorder after = new Recorder();
        service.abort(false, terminal(), after);
        assertEquals(MAPIError.NOT_A_FLOW_HAPPENING, after.error().error());
    }

    @Test
    void abortOnNewConnectionEndsAWaitingCardDetection() throws InterruptedException {
        Recorder detection = detectCard(terminal());
        Recorder abort = new Recorder();
        service.abortOnNewConnection(false, terminal(), abort);
        assertEquals(ResultState.SUCCESS, abort.success().state());
        assertAborted(detection);
    }

    @Test
    void anUnansweredAbortEndsTheFlowSoThatAnotherAbortCanBeTried() throws IOException {
        // Port 0 lets the system pick a free port. The socket accepts the connection and never
        // writes, so no answer ever comes.
        try (ServerSocket silentTerminal = new ServerSocket(0)) {
            ExternalTerminal terminal = terminal(TerminalType.OPI_NL).port(silentTerminal.getLocalPort()).build();
            Recorder afterDetection = new Recorder();
            Recorder afterAbort = new Recorder();
            Recorder detection = abortingOnError(terminal, afterDetection);
            service.cardDetection(terminal, new CardDetectionRequest(), detection);
            try (Socket accepted = silentTerminal.accept()) {
                Recorder abort = abortingOnError(terminal, afterAbort);
                service.abort(false, terminal, abort);
                // The unanswered abort times out, and the detection then ends with
                // TERMINAL_CONNECTION_LOST. Both follow-up aborts find no flow, which shows the
                // timeout ended the flow instead of leaving it blocked.
                assertEquals(MAPIError.TERMINAL_TIMEOUT, abort.error().error());
                assertEquals(MAPIError.TERMINAL_CONNECTION_LOST, detection.error().error());
                assertEquals(MAPIError.NOT_A_FLOW_HAPPENING, afterDetection.error().error());
                assertEquals(MAPIError.NOT_A_FLOW_HAPPENING, afterAbort.error().error());
            }
        }
    }
}
