/*
 * Runs the administration calls of TerminalService and PaymentAdministrationService against the
 * OpiTerminal held in standIn from TerminalTestSupport. Each test checks the request types it
 * recorded, parts of the raw XML and the events on a Recorder. Other tests cover the menu flows
 * that fail to connect, the card UID read and calls that are refused. The refused calls must
 * throw, send nothing and report nothing.
 */
package eu.elnerex.mapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.elnerex.mapi.api.TerminalService;
import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.request.DisplayRequest;
import eu.elnerex.mapi.core.api.request.OnlineAgentRequest;
import eu.elnerex.mapi.core.api.request.RetrieveLastTicketRequest;
import eu.elnerex.mapi.core.api.request.TerminalAdministrationRequest;
import eu.elnerex.mapi.core.api.request.TokenItem;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.terminal.ExternalTerminal.TerminalType;
import eu.elnerex.mapi.opi.api.administration.response.PaymentAdministrationDelegate;
import eu.elnerex.mapi.opi.nl.payment.administration.PaymentAdministrationService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class AdministrationFlowsTest extends TerminalTestSupport {

    /**
     * Two entry points to the same flows: the general TerminalService and the shared
     * PaymentAdministrationService instance.
     */
    private final TerminalService service = new TerminalService();
    private final PaymentAdministrationService nlService = PaymentAdministrationService.instance();

    /**
     * Runs one call with a fresh Recorder and requires SUCCESS as the state of that recorder's
     * success event.
     */
    private void assertSucceeds(Consumer<Recorder> job) {
        Recorder recorder = new Recorder();
        job.accept(recorder);
        assertEquals(ResultState.SUCCESS, recorder.success().state());
    }

    /**
     * Assumes at least one request was recorded, since an empty list makes get(-1) throw.
     */
    private String lastRequest() {
        List<String> requests = standIn.requests();
        return requests.get(requests.size() - 1);
    }

    @Test
    void onlineAgentSendsTheApplicationAndItsLines() {
        assertSucceeds(recorder -> service.onlineAgent(terminal(), OnlineAgentRequest.builder()
                .applicationId("Loyalty")
                .displayRequest(DisplayRequest.builder().displayLines(List.of("Points: 120")).build())
                .build(), recorder));
        assertEquals(List.of("OnlineAgent"), requestTypes());
        // standIn records the raw XML, so this checks serialization: the ApplicationId attribute,
        // then one TextLine per display line.
        assertTrue(lastRequest().contains("<OnlineAgent ApplicationId=\"Loyalty\"><TextLine>Points: 120</TextLine>"));
    }

    @Test
    void showDisplaySendsTheLinesToTheUserInterface() {
        assertSucceeds(recorder -> service.showDisplay(terminal(),
                DisplayRequest.builder().displayLines(List.of("Welcome", "Please wait")).build(), recorder));
        assertEquals(List.of("OnlineAgent"), requestTypes());
        // showDisplay reuses the OnlineAgent request with ApplicationId UserInterface, and each
        // line keeps its order.
        assertTrue(lastRequest().contains(
                "<OnlineAgent ApplicationId=\"UserInterface\"><TextLine>Welcome</TextLine><TextLine>Please wait</TextLine>"));
    }

    @Test
    void terminalAdministrationSendsTheOperation() {
        assertSucceeds(recorder -> service.terminalAdministrationOperation(terminal(),
                TerminalAdministrationRequest.builder().operation("Initialisation").build(), recorder));
        assertEquals(List.of("Administration"), requestTypes());
        assertTrue(lastRequest().contains("<Administration Operation=\"Initialisation\"/>"));
    }

    @Test
    void menusAndSuspendSendTheirRequestsAndSucceed() {
        assertSucceeds(recorder -> nlService.displayStartMenu(terminal(), (TerminalDelegate) recorder));
        assertSucceeds(recorder -> nlService.displayStartMenu(terminal(), (PaymentAdministrationDelegate) recorder));
        assertSucceeds(recorder -> nlService.displaySubMenu(terminal(), recorder));
        assertSucceeds(recorder -> service.suspend(terminal(), recorder));
        // Both start-menu overloads send the same StartMenu type, and the four calls are recorded
        // in call order.
        assertEquals(List.of("StartMenu", "StartMenu", "ServiceMenu", "Suspend"), requestTypes());
    }

    @Test
    void aMenuThatCantStartEndsInConnectionLostAfterOneLogEntry() {
        List<String> logged = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // The handler sees records from this logger and its child loggers. It is removed in
        // finally so that it does not collect entries from later tests.
        Logger.getLogger("eu.elnerex.mapi").addHandler(handler);
        try {
            // A separate service built with true is used here instead of the shared instance.
            PaymentAdministrationService sameThread = new PaymentAdministrationService(true);
            // Port -1 cannot be connected to, so each menu flow fails before any request is sent.
            ExternalTerminal badPort = terminal(TerminalType.OPI_NL).port(-1).build();
            List<Consumer<Recorder>> menus = List.of(
                    recorder -> sameThread.displayStartMenu(badPort, (TerminalDelegate) recorder),
                    recorder -> sameThread.displayStartMenu(badPort, (PaymentAdministrationDelegate) recorder),
                    recorder -> sameThread.displaySubMenu(badPort, recorder));
            for (Consumer<Recorder> menu : menus) {
                Recorder recorder = new Recorder();
                menu.accept(recorder);
                // Each failed start is reported to the delegate as TERMINAL_CONNECTION_LOST rather
                // than thrown.
                assertEquals(MAPIError.TERMINAL_CONNECTION_LOST, recorder.error().error());
            }
        } finally {
            Logger.getLogger("eu.elnerex.mapi").removeHandler(handler);
        }
        // The sub menu's entry does not contain "display start menu", so the two start-menu calls
        // must log INITIATED exactly once each. A second entry from one overload passing to the
        // other would make the count 3 or 4.
        assertEquals(2, logged.stream().filter(line -> line.contains("display start menu")
                && line.contains("INITIATED")).count());
    }

    @Test
    void readMifareUidHandsTheCardUidToTheTokenDelegate() {
        Recorder throughService = new Recorder();
        service.readMifareUID(terminal(), throughService);
        // Waits for the recorder's "token" event. Both services must hand on the same UID that
        // standIn answers with.
        assertEquals("04A1B2C3D4E5F6", throughService.<TokenItem>await("token").uid());
        Recorder throughNlService = new Recorder();
        nlService.readMifareUID(terminal(), throughNlService);
        assertEquals("04A1B2C3D4E5F6", throughNlService.<TokenItem>await("token").uid());
    }

    @Test
    void theOpiAdministrationOverloadsRunTheSameFlows() {
        assertSucceeds(recorder -> nlService.status(terminal(), (PaymentAdministrationDelegate) recorder));
        assertSucceeds(recorder -> nlService.repeatLastMessage(terminal(), (PaymentAdministrationDelegate) recorder));
        assertSucceeds(recorder -> nlService.reprintLastTicket(terminal(), (PaymentAdministrationDelegate) recorder));
        assertSucceeds(recorder -> nlService.status(terminal(), recorder));
        assertSucceeds(recorder -> nlService.repeatLastMessage(terminal(), recorder));
        // Five calls across both delegate types give five requests, one each, so no overload sends
        // twice.
        assertEquals(5, standIn.requests().size());
    }

    @Test
    void callsThatNoServiceOffersThrowAndSendNothing() {
        Recorder recorder = new Recorder();
        ExternalTerminal terminal = terminal();
        // None of these calls is offered by the services. Checking that nothing was recorded shows
        // they throw before any connection or delegate callback.
        List<Executable> calls = List.of(
                () -> service.repeatLastServiceMessage(terminal, recorder),
                () -> service.ticketReprintPeriodClosing(terminal, recorder),
                () -> service.activateTerminal(terminal, recorder),
                () -> service.startup(terminal, recorder),
                () -> service.showSales(terminal, null, recorder),
                () -> service.login(terminal, recorder),
                () -> service.elmeExecuteCronJobs(terminal, recorder),
                () -> service.retrieveLastTicket(terminal, new RetrieveLastTicketRequest(), recorder));
        calls.forEach(call -> assertThrows(UnsupportedOperationException.class, call));
        assertEquals(List.of(), standIn.requests());
        assertEquals(List.of(), recorder.events());
    }
}
