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

    @BeforeEach
    void waitLongForACard() throws IOException {
        standIn.close();
        properties.setProperty("cardDetectionWaitMillis", "8000");
        standIn = OpiTerminal.start(properties);
    }

    private Recorder detectCard(ExternalTerminal terminal) throws InterruptedException {
        Recorder detection = new Recorder();
        service.cardDetection(terminal, new CardDetectionRequest(), detection);
        while (standIn.requests().stream().noneMatch(request -> request.contains("\"CardDetection\""))) {
            Thread.sleep(20);
        }
        return detection;
    }

    private void assertAborted(Recorder detection, long started) {
        assertEquals(ResultState.ABORTED, detection.error().result().state());
        assertTrue(System.currentTimeMillis() - started < 5000);
    }

    @Test
    void cardDetectionReportsThePresentedCard() throws IOException {
        standIn.close();
        properties.setProperty("cardDetectionWaitMillis", "200");
        standIn = OpiTerminal.start(properties);
        Recorder recorder = new Recorder();
        service.cardDetection(terminal(), new CardDetectionRequest(), recorder);
        PaymentResult card = (PaymentResult) recorder.success().result();
        assertEquals("MAESTRO", card.cardCircuit());
        assertEquals("6731XXXXXXXXXXX5678", card.cardPAN());
        assertEquals("12/28", card.expiryDate());
    }

    @Test
    void abortEndsAWaitingCardDetection() throws InterruptedException {
        long started = System.currentTimeMillis();
        Recorder detection = detectCard(terminal());
        Recorder abort = new Recorder();
        service.abort(false, terminal(), abort);
        assertEquals(ResultState.SUCCESS, abort.success().state());
        assertAborted(detection, started);
    }

    @Test
    void aSilentAbortReportsOnlyThroughTheAbortedFlow() throws InterruptedException {
        Recorder detection = detectCard(terminal());
        Recorder abort = new Recorder();
        service.abort(true, terminal(), abort);
        assertAborted(detection, System.currentTimeMillis());
        Thread.sleep(300);
        assertEquals(List.of(), abort.events());
    }

    @Test
    void abortWithoutAFlowOrBesideAnotherAbortIsRefused() throws InterruptedException {
        Recorder none = new Recorder();
        service.abort(false, terminal(), none);
        assertEquals(MAPIError.NOT_A_FLOW_HAPPENING, none.<MAPIError>await("mapiError"));
        assertEquals(MAPIError.NOT_A_FLOW_HAPPENING, none.error().error());

        Recorder detection = detectCard(terminal());
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        service.abort(false, terminal(), first);
        service.abort(false, terminal(), second);
        assertEquals(MAPIError.SECONDARY_FLOW_ALREADY_HAPPENING, second.error().error());
        first.success();
        detection.error();

        Recorder after = new Recorder();
        service.abort(false, terminal(), after);
        assertEquals(MAPIError.NOT_A_FLOW_HAPPENING, after.error().error());
    }

    @Test
    void abortOnNewConnectionEndsAWaitingCardDetection() throws InterruptedException {
        long started = System.currentTimeMillis();
        Recorder detection = detectCard(terminal());
        Recorder abort = new Recorder();
        service.abortOnNewConnection(false, terminal(), abort);
        assertEquals(ResultState.SUCCESS, abort.success().state());
        assertAborted(detection, started);
    }

    @Test
    void anUnansweredAbortEndsTheFlowSoThatAnotherAbortCanBeTried() throws IOException {
        try (ServerSocket silentTerminal = new ServerSocket(0)) {
            ExternalTerminal terminal = terminal(TerminalType.OPI_NL).port(silentTerminal.getLocalPort()).build();
            Recorder detection = new Recorder();
            service.cardDetection(terminal, new CardDetectionRequest(), detection);
            try (Socket accepted = silentTerminal.accept()) {
                Recorder abort = new Recorder();
                service.abort(false, terminal, abort);
                assertEquals(MAPIError.TERMINAL_TIMEOUT, abort.error().error());
                assertEquals(MAPIError.TERMINAL_CONNECTION_LOST, detection.error().error());
                Recorder again = new Recorder();
                service.abort(false, terminal, again);
                assertEquals(MAPIError.NOT_A_FLOW_HAPPENING, again.error().error());
            }
        }
    }
}
