/*
 * Routes each terminal operation to one of three country-specific payment administration services,
 * picked again on every call from the terminal type carried by the ExternalTerminal argument. Each
 * public method resolves the target through instance() and forwards its arguments unchanged, so
 * results and failures reach the caller through the TerminalDelegate or TokenDelegate callbacks
 * and not through return values. Three methods that repeat or reprint earlier terminal output
 * first check the workstation id and report a failed check through the delegate instead of
 * forwarding. The class holds no fields, so calls share no state here.
 */
package eu.elnerex.mapi.api;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.Workstation;
import eu.elnerex.mapi.core.api.TerminalApi;
import eu.elnerex.mapi.core.api.request.CardDetectionRequest;
import eu.elnerex.mapi.core.api.request.DisplayRequest;
import eu.elnerex.mapi.core.api.request.OnlineAgentRequest;
import eu.elnerex.mapi.core.api.request.RecoverPaymentRequest;
import eu.elnerex.mapi.core.api.request.RetrieveLastTicketRequest;
import eu.elnerex.mapi.core.api.request.TerminalAdministrationRequest;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;
import eu.elnerex.mapi.core.payment.ValidationException;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.terminal.SalesType;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.opi.nl.payment.administration.PaymentAdministrationService;

public class TerminalService implements TerminalApi {

    /**
     * Maps the terminal type to the service singleton for its country; the NL, DE and CH groups
     * each accept an attended, and in some cases an unattended, variant as well as the plain type.
     */
    private TerminalApi instance(ExternalTerminal.TerminalType terminalType) throws UnsupportedOperationException {
        // Runs on every dispatch and before the switch, so the logger's default uncaught-exception
        // handler is set up even when the terminal type then turns out to be unsupported.
        ElkLogger.instance().initDefaultUncaughtExceptionHandler();
        // A null terminal type makes this switch throw NullPointerException, since a Java switch
        // on an enum rejects null before any case is tested.
        return switch (terminalType) {
            case ATTENDED_OPI_NL, UNATTENDED_OPI_NL, OPI_NL ->
                    PaymentAdministrationService
                            .instance();
            // Fully qualified because the NL service with the same simple name is imported above.
            case ATTENDED_OPI_DE, UNATTENDED_OPI_DE, OPI_DE ->
                    eu.elnerex.mapi.opi.de.payment.administration.PaymentAdministrationService
                            .instance();
            // Only ATTENDED_OPI_CH and OPI_CH reach the CH service; any other CH-like type falls
            // to the default branch.
            case ATTENDED_OPI_CH, OPI_CH -> eu.elnerex.mapi.opi.ch.PaymentAdministrationService.instance();
            // None of the public methods catch this exception, so an unsupported type surfaces as
            // a thrown exception to the caller rather than as a delegate onError callback.
            default -> throw new UnsupportedOperationException(MAPIError.UNSUPPORTED.description());
        };
    }

    @Override
    public void status(ExternalTerminal externalTerminal, TerminalDelegate terminalResultCallBack) {
        // Forwards to status(), which is a separate operation on the target service from
        // getStatus() below; the two are not aliases here.
        instance(externalTerminal.terminalType()).status(externalTerminal, terminalResultCallBack);
    }

    @Override
    public void getStatus(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
        instance(externalTerminal.terminalType()).getStatus(externalTerminal, terminalDelegate);
    }

    /**
     * Anzeigen der letzten Display-Ausgabe des Terminals.
     *
     * @param externalTerminal   Daten des externen Terminals
     * @param terminalDelegate   TerminalCallback Interface für die erfolgreiche oder fehlgeschlagene Antwort
     */
    @Override
    public void repeatLastMessage(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
        try {
            // Validation runs before instance(), so a terminal with both a bad workstation id and
            // an unsupported type is reported through onError and never reaches the
            // unsupported-type exception.
            Workstation.validateWorkstationId(externalTerminal);
            instance(externalTerminal.terminalType()).repeatLastMessage(externalTerminal, terminalDelegate);
        } catch (ValidationException exception) {
            // Converts the validation failure into a result Error carrying only its error code;
            // the target service is not called in this case.
            terminalDelegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(exception.errorCode()));
        }
    }

    /**
     * Wiederholen der letzten Service-Nachricht des Terminals.
     *
     * @param externalTerminal   Daten des externen Terminals
     * @param terminalDelegate   TerminalCallback Interface für die erfolgreiche oder fehlgeschlagene Antwort
     */
    @Override
    public void repeatLastServiceMessage(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
        try {
            // Same order as repeatLastMessage: workstation check first, dispatch only if it
            // passes.
            Workstation.validateWorkstationId(externalTerminal);
            instance(externalTerminal.terminalType()).repeatLastServiceMessage(externalTerminal, terminalDelegate);
        } catch (ValidationException exception) {
            // Failure is reported once through the delegate and the method then returns normally.
            terminalDelegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(exception.errorCode()));
        }
    }

    /**
     * Drucken zuletzt ermittelter Ticketinhalte
     *
     * @param externalTerminal   Daten des externen Terminals
     * @param terminalDelegate   TerminalCallback Interface für die erfolgreiche oder fehlgeschlagene Antwort
     */
    @Override
    public void reprintLastTicket(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
        try {
            // Reprinting is guarded by the workstation check, while retrieveLastTicket below
            // forwards without it.
            Workstation.validateWorkstationId(externalTerminal);
            instance(externalTerminal.terminalType()).reprintLastTicket(externalTerminal, terminalDelegate);
        } catch (ValidationException exception) {
            terminalDelegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(exception.errorCode()));
        }
    }

    /**
     * Abfragen der Ticketinhalte zur letzten Transaktion.
     *
     * @param externalTerminal              Daten des externen Terminals
     * @param terminalDelegate              TerminalCallback Interface für die erfolgreiche oder fehlgeschlagene Antwort
     */
    @Override
    public void retrieveLastTicket(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
        // No workstation validation here; the target service receives the terminal as given.
        instance(externalTerminal.terminalType()).retrieveLastTicket(externalTerminal, terminalDelegate);
    }

    /**
     * Auslesen der UID einer MIFARE Karte
     *
     * @param externalTerminal              Daten des externen Terminals
     * @param tokenDelegate                 TokenCallback Interface für die erfolgreiche oder fehlgeschlagene Antwort
     */
    @Override
    public void readMifareUID(ExternalTerminal externalTerminal, TokenDelegate tokenDelegate) {
        // Uses a TokenDelegate rather than a TerminalDelegate, so the UID result arrives through
        // the token callback type.
        instance(externalTerminal.terminalType()).readMifareUID(externalTerminal, tokenDelegate);
    }

    @Override
    public void transactionOverview(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
        instance(externalTerminal.terminalType()).transactionOverview(externalTerminal, terminalDelegate);
    }

    @Override
    public void periodClosing(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
        instance(externalTerminal.terminalType()).periodClosing(externalTerminal, terminalDelegate);
    }

    @Override
    public void partialPeriodClosing(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
        instance(externalTerminal.terminalType()).partialPeriodClosing(externalTerminal, terminalDelegate);
    }

    @Override
    public void ticketReprintPeriodClosing(ExternalTerminal externalTerminal, TerminalDelegate terminalResultCallBack) {
        instance(externalTerminal.terminalType()).ticketReprintPeriodClosing(externalTerminal, terminalResultCallBack);
    }

    @Override
    public void recoverPayment(ExternalTerminal externalTerminal, String paymentRequestId, TerminalDelegate terminalResultCallBack) {
        // Overload that identifies the payment to recover only by its request id string.
        instance(externalTerminal.terminalType()).recoverPayment(externalTerminal, paymentRequestId, terminalResultCallBack);
    }

    @Override
    public void recoverPayment(ExternalTerminal externalTerminal, RecoverPaymentRequest recoverPaymentRequest, TerminalDelegate terminalDelegate) {
        // Overload that passes a full RecoverPaymentRequest; both overloads dispatch the same way.
        instance(externalTerminal.terminalType()).recoverPayment(externalTerminal, recoverPaymentRequest, terminalDelegate);
    }

    /**
     * Query card circuits accepted by the terminal/Acquirer
     *
     * @param externalTerminal              Daten des externen Terminals
     * @param terminalDelegate              TerminalResultCallBack Interface für die erfolgreiche oder fehlgeschlagene Antwort
     */
    @Override
    public void cardCircuits(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
        instance(externalTerminal.terminalType()).cardCircuits(externalTerminal, terminalDelegate);
    }

    @Override
    public void retrieveOpenPreAuthorisations(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
        instance(externalTerminal.terminalType()).retrieveOpenPreAuthorisations(externalTerminal, terminalDelegate);
    }

    @Override
    public void activateTerminal(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
        instance(externalTerminal.terminalType()).activateTerminal(externalTerminal, terminalDelegate);
    }

    @Override
    public void startup(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
        instance(externalTerminal.terminalType()).startup(externalTerminal, terminalDelegate);
    }

    @Override
    public void terminalAdministrationOperation(
            ExternalTerminal externalTerminal, TerminalAdministrationRequest terminalAdministrationRequest,
            TerminalDelegate terminalDelegate) {
        // The request object is forwarded untouched; any interpretation of the administration
        // operation happens in the chosen service.
        instance(externalTerminal.terminalType())
                .terminalAdministrationOperation(externalTerminal, terminalAdministrationRequest, terminalDelegate);
    }

    @Override
    public void showDisplay(ExternalTerminal externalTerminal, DisplayRequest displayRequest,
            TerminalDelegate terminalDelegate) {
        instance(externalTerminal.terminalType()).showDisplay(externalTerminal, displayRequest, terminalDelegate);
    }

    @Override
    public void cardDetection(ExternalTerminal externalTerminal, CardDetectionRequest cardDetectionRequest,
            TerminalDelegate terminalDelegate) {
        instance(externalTerminal.terminalType()).cardDetection(externalTerminal, cardDetectionRequest, terminalDelegate);
    }

    @Override
    public void onlineAgent(ExternalTerminal externalTerminal, OnlineAgentRequest onlineAgentRequest,
            TerminalDelegate terminalDelegate) {
        instance(externalTerminal.terminalType()).onlineAgent(externalTerminal, onlineAgentRequest, terminalDelegate);
    }

    @Override
    public void abort(boolean silent, ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
        // The silent flag is passed through unchanged; this class does not read it.
        instance(externalTerminal.terminalType()).abort(silent, externalTerminal, terminalDelegate);
    }

    @Override
    public void abortOnNewConnection(boolean silent, ExternalTerminal externalTerminal,
            TerminalDelegate terminalDelegate) {
        // Same dispatch as abort, with the silent flag again left to the target service.
        instance(externalTerminal.terminalType()).abortOnNewConnection(silent, externalTerminal, terminalDelegate);
    }

    /**
     * Anzeigen der Umsätze.
     *
     * @param externalTerminal              Daten des externen Terminals
     * @param salesType                     Auswahl des SalesType
     * @param terminalDelegate              TerminalCallback Interface für die erfolgreiche oder fehlgeschlagene Antwort
     */
    @Override
    public void showSales(ExternalTerminal externalTerminal, SalesType salesType,
            TerminalDelegate terminalDelegate) {
        // The SalesType selection is not checked here and goes straight to the chosen service.
        instance(externalTerminal.terminalType()).showSales(externalTerminal, salesType, terminalDelegate);
    }

    @Override
    public void login(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
        instance(externalTerminal.terminalType()).login(externalTerminal, terminalDelegate);
    }

    /**
     * Elme Jobs ausführen lassen.
     */
    @Override
    public void elmeExecuteCronJobs(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
        // Forwarded like the other operations; the job execution itself happens in the target
        // service.
        instance(externalTerminal.terminalType()).elmeExecuteCronJobs(externalTerminal, terminalDelegate);
    }

    @Override
    public void suspend(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
        instance(externalTerminal.terminalType()).suspend(externalTerminal, terminalDelegate);
    }

    @Override
    public void retrieveLastTicket(ExternalTerminal externalTerminal,
            RetrieveLastTicketRequest retrieveLastTicketRequest, TerminalDelegate terminalDelegate) {
        // Overload of retrieveLastTicket that carries a request object; like the simpler form, it
        // skips workstation validation.
        instance(externalTerminal.terminalType())
                .retrieveLastTicket(externalTerminal, retrieveLastTicketRequest, terminalDelegate);
    }

}
