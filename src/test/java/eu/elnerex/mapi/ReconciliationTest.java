/*
 * Tests the reconciliation-style TerminalService calls (transaction overview, period closing and
 * partial period closing), card-circuit listing and open pre-authorisation retrieval against the
 * local OpiTerminal that TerminalTestSupport starts for each test. Each test passes a Recorder as
 * the delegate and blocks on its first success or error event, which turns the library's callbacks
 * into plain assertions. The totals helper flattens each total so that a whole list compares in
 * one assertion. The checks on requestTypes() rely on a fresh OpiTerminal per test, so only this
 * test's requests are counted.
 */
package eu.elnerex.mapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.elnerex.mapi.api.TerminalService;
import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.TransactionOverview;
import eu.elnerex.mapi.core.api.response.result.OpenPreAuthorisation;
import eu.elnerex.mapi.core.payment.CardCircuits;
import eu.elnerex.mapi.core.terminal.ExternalTerminal.TerminalType;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class ReconciliationTest extends TerminalTestSupport {

    /**
     * JUnit Jupiter creates a new test instance for each test method by default, so each test gets
     * its own TerminalService.
     */
    private final TerminalService service = new TerminalService();

    /**
     * Each total becomes "circuit:count:amount", for example "MAESTRO:3:42.75", so a missing,
     * extra or reordered total fails the list equality.
     */
    private List<String> totals(TransactionOverview overview) {
        return overview.totals().stream()
                .map(total -> total.cardCircuit() + ":" + total.count() + ":" + total.amount())
                .toList();
    }

    /**
     * success() waits up to 10 s for a success event and fails if none arrives, so an error
     * reported by the library surfaces as a timeout failure that lists the recorded events.
     */
    private TransactionOverview overview(Consumer<Recorder> job) {
        Recorder recorder = new Recorder();
        job.accept(recorder);
        return recorder.success().transactionOverview();
    }

    @Test
    void transactionOverviewSendsTheShiftNumberAndReportsTheTotals() {
        // The builder is used directly because the overview needs a shift number, and terminal()
        // gives an OPI_NL terminal without one, which the next test shows is refused.
        TransactionOverview overview = overview(recorder ->
                service.transactionOverview(terminal(TerminalType.OPI_NL).shiftNumber("7").build(), recorder));
        assertEquals(List.of("MAESTRO:3:42.75", "VISA:1:12.00"), totals(overview));
        // The OpiTerminal answers Reconciliation without clearing its totals, unlike
        // ReconciliationWithClosure, so this call leaves them in place.
        assertEquals(List.of("Reconciliation"), requestTypes());
        assertTrue(standIn.requests().get(0).contains("<ShiftNumber>7</ShiftNumber>"));
    }

    @Test
    void transactionOverviewWithoutShiftNumberSendsNothing() throws InterruptedException {
        Recorder recorder = new Recorder();
        service.transactionOverview(terminal(), recorder);
        // The shift number is checked before anything is sent, and the failure reaches the
        // delegate through onError(Error), whose MAPIError is compared here.
        assertEquals(MAPIError.SHIFTNUMBER_REQUIRED, recorder.error().error());
        // The pause gives a request sent late the chance to arrive, so the empty list below shows
        // that nothing was sent, not merely that nothing has been sent yet.
        Thread.sleep(300);
        assertEquals(List.of(), standIn.requests());
    }

    @Test
    void periodClosingReportsTheTotalsOnceThenNone() {
        assertEquals(List.of("MAESTRO:3:42.75", "VISA:1:12.00"),
                totals(overview(recorder -> service.periodClosing(terminal(), recorder))));
        // The first ReconciliationWithClosure makes the OpiTerminal clear its totals after
        // answering, so the second answer has an empty Reconciliation element and yields no
        // totals.
        assertEquals(List.of(), totals(overview(recorder -> service.periodClosing(terminal(), recorder))));
        assertEquals(List.of("ReconciliationWithClosure", "ReconciliationWithClosure"), requestTypes());
    }

    @Test
    void partialPeriodClosingReportsTheTotals() {
        assertEquals(List.of("MAESTRO:3:42.75", "VISA:1:12.00"),
                totals(overview(recorder -> service.partialPeriodClosing(terminal(), recorder))));
        assertEquals(List.of("PartialReconciliationWithClosure"), requestTypes());
    }

    @Test
    void cardCircuitsListsTheTerminalsCircuits() {
        Recorder recorder = new Recorder();
        service.cardCircuits(terminal(), recorder);
        List<CardCircuits> circuits = recorder.success().cardCircuits();
        // The expected order is the order of the configured card circuits, which the OpiTerminal
        // sends as listed.
        assertEquals(List.of("MAESTRO", "VISA", "MASTERCARD"), circuits.stream().map(CardCircuits::cardCircuit).toList());
    }

    @Test
    void openPreAuthorisationsAreListedOnlyWhenAskedFor() {
        Recorder asked = new Recorder();
        // The OpiTerminal adds pre-authorisations to a GetStatus answer only when the request
        // contains a PreAuthorisationAdministration element, so this test passes only if this call
        // sends one and status does not.
        service.retrieveOpenPreAuthorisations(terminal(), asked);
        List<OpenPreAuthorisation> open = asked.success().openPreAuthorisations();
        assertEquals(List.of("PRE-1001", "PRE-1002"), open.stream().map(OpenPreAuthorisation::reference).toList());
        // The second configured entry carries the amount 80.50, which is the part after the
        // entry's last colon.
        assertEquals(new BigDecimal("80.50"), open.get(1).amount());

        Recorder plain = new Recorder();
        service.status(terminal(), plain);
        List<OpenPreAuthorisation> none = plain.success().openPreAuthorisations();
        // Null and an empty list are both accepted, because a plain status answer has no
        // pre-authorisation element to fill the list from.
        assertTrue(none == null || none.isEmpty());
    }
}
