/*
 * Tests ticket reprint, last-ticket retrieval, repeat-last-message and payment recovery against
 * the local OpiTerminal. For a ticket, the OpiTerminal prints on the device port, first the
 * customer copy and then the merchant copy, and the tests expect the matching receipt callbacks
 * before success, each with the configured ticket lines. The recovery tests check that concurrent
 * recoveries each report their own payment once, that a request-id mismatch or an empty
 * workstation id ends in an error without printing, and they restart the OpiTerminal with changed
 * properties to cover a last payment that has no request id.
 */
package eu.elnerex.mapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.elnerex.mapi.api.TerminalService;
import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.request.RecoverPaymentRequest;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.nl.payment.administration.PaymentAdministrationService;
import eu.elnerex.mapi.stubs.OpiTerminal;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class TicketAndRecoveryTest extends TerminalTestSupport {

    private final TerminalService service = new TerminalService();

    private List<String> ticket() {
        // The ticket property separates lines with "|", the same split the OpiTerminal uses for
        // its TextLine elements; for example, "A|B" gives [A, B].
        return Arrays.asList(properties.getProperty("ticket").split("\\|"));
    }

    private void assertTicketPrintedBeforeSuccess(Recorder recorder) {
        // Waiting for success first makes the snapshot below complete, so the order check requires
        // both receipts before success and no other events.
        recorder.success();
        List<String> kinds = recorder.events().stream().map(Recorder.Event::kind).toList();
        assertEquals(List.of("customerReceipt", "merchantReceipt", "success"), kinds);
        // Both awaits return at once, because the receipt events are already recorded.
        assertEquals(ticket(), recorder.<PaymentReceipt>await("customerReceipt").lines());
        assertEquals(ticket(), recorder.<PaymentReceipt>await("merchantReceipt").lines());
    }

    @Test
    void reprintRetrieveAndReprintTicketPrintBothCopiesThenSucceed() {
        // The three entry points, one of them PaymentAdministrationService used directly, must all
        // produce the same callback sequence.
        List<Consumer<Recorder>> jobs = List.of(
                recorder -> service.reprintLastTicket(terminal(), recorder),
                recorder -> service.retrieveLastTicket(terminal(), recorder),
                recorder -> PaymentAdministrationService.instance().reprintTicket(terminal(), recorder));
        for (Consumer<Recorder> job : jobs) {
            Recorder recorder = new Recorder();
            job.accept(recorder);
            assertTicketPrintedBeforeSuccess(recorder);
        }
    }

    @Test
    void repeatLastMessageReportsTheLastPayment() {
        Recorder recorder = new Recorder();
        service.repeatLastMessage(terminal(), recorder);
        // The cast assumes that repeat-last-message reports a PaymentResult; the expected values
        // are the configured last payment.
        PaymentResult payment = (PaymentResult) recorder.success().result();
        assertEquals("16", payment.requestId());
        assertEquals(ResultState.SUCCESS, payment.state());
        assertEquals(new BigDecimal("12.50"), payment.amount());
        assertEquals("EUR", payment.currency().getCurrencyCode());
        assertEquals("MAESTRO", payment.cardCircuit());
        assertEquals("A1B2C3", payment.approvalCode());
    }

    @Test
    void twoRecoveriesAtOnceEachPrintAndReportTheirOwnPaymentOnce() throws InterruptedException {
        Recorder byId = new Recorder();
        Recorder byRequest = new Recorder();
        // The second recovery starts without waiting for the first, so both run at the same time
        // against one terminal.
        service.recoverPayment(terminal(), "16", byId);
        service.recoverPayment(terminal(), RecoverPaymentRequest.builder().paymentRequestId("16").build(), byRequest);
        for (Recorder recorder : new Recorder[] {byId, byRequest}) {
            assertEquals("16", ((PaymentResult) recorder.success().result()).requestId());
        }
        // The pause lets any duplicate success arrive before the counts are taken.
        Thread.sleep(500);
        for (Recorder recorder : new Recorder[] {byId, byRequest}) {
            assertEquals(1, recorder.events().stream().filter(event -> event.kind().equals("success")).count());
        }
        // Two TicketReprint requests mean one ticket printed per recovery, not one shared print;
        // the quotes match the attribute value only.
        assertEquals(2, standIn.requests().stream().filter(request -> request.contains("\"TicketReprint\"")).count());
    }

    @Test
    void anotherOrNoRequestIdOrNoWorkstationIdEndsInAnErrorWithoutATicket() throws Exception {
        Recorder mismatch = new Recorder();
        // 4711 differs from the request id of the configured last payment, so recovery must stop
        // with a mismatch.
        service.recoverPayment(terminal(), "4711", mismatch);
        assertEquals(MAPIError.REQUEST_ID_NOT_EQUAL, mismatch.error().error());

        // An empty workstation id is built on purpose; the calls below must reject it.
        ExternalTerminal noWorkstation = terminal(ExternalTerminal.TerminalType.OPI_NL).workstationId("").build();
        List<Consumer<Recorder>> jobs = List.of(
                recorder -> service.repeatLastMessage(noWorkstation, recorder),
                recorder -> service.repeatLastServiceMessage(noWorkstation, recorder),
                recorder -> service.reprintLastTicket(noWorkstation, recorder));
        for (Consumer<Recorder> job : jobs) {
            Recorder recorder = new Recorder();
            job.accept(recorder);
            assertEquals(MAPIError.INVALID_WORKSTATION_ID, recorder.error().error());
        }
        // The long pause lets late requests and prints arrive before the absence checks.
        Thread.sleep(2500);
        assertTrue(mismatch.events().stream().noneMatch(event -> event.kind().endsWith("Receipt")));
        // Exactly one request reached the terminal and it is not a TicketReprint, so no ticket was
        // printed for any of the four calls above.
        assertEquals(1, standIn.requests().size());
        assertFalse(standIn.requests().get(0).contains("TicketReprint"));

        // The running OpiTerminal is closed before the new one starts, and the new one binds a
        // fresh port that terminal() reads again.
        standIn.close();
        // With an empty request id, the OpiTerminal's answer to RepeatLastMessage has no
        // OriginalHeader, so a recovery for 16 still finds no matching id.
        properties.setProperty("lastPayment.requestId", "");
        standIn = OpiTerminal.start(properties);
        Recorder noRequestId = new Recorder();
        service.recoverPayment(terminal(), "16", noRequestId);
        assertEquals(MAPIError.REQUEST_ID_NOT_EQUAL, noRequestId.error().error());
    }
}
