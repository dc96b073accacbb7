/*
 * Declares the terminal-side operations of the API as default methods that all throw
 * UnsupportedOperationException through the shared unsupported() helper. An implementation
 * therefore overrides only the operations its terminal handles, and any other call fails at once.
 * Each operation takes the ExternalTerminal it targets plus a TerminalDelegate, or a TokenDelegate
 * for readMifareUID, and some also take a request object or a flag. Every method returns void, so
 * anything an implementation produces has to reach the caller through the delegate or an
 * exception. Overloads and deprecated variants each carry their own throwing default, so
 * overriding one does not cover its sibling.
 */
package eu.elnerex.mapi.core.api;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.request.CardDetectionRequest;
import eu.elnerex.mapi.core.api.request.DisplayRequest;
import eu.elnerex.mapi.core.api.request.OnlineAgentRequest;
import eu.elnerex.mapi.core.api.request.RecoverPaymentRequest;
import eu.elnerex.mapi.core.api.request.RetrieveLastTicketRequest;
import eu.elnerex.mapi.core.api.request.TerminalAdministrationRequest;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.terminal.SalesType;

public interface TerminalApi {

    /**
     * Marked for removal. getStatus has its own default that also throws, so an implementation
     * that keeps both names working must override each one.
     */
    @Deprecated(since = "1.32", forRemoval = true)
    default void status(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
        unsupported();
    }

    default void getStatus(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
        unsupported();
    }

    default void repeatLastMessage(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
        unsupported();
    }

    default void repeatLastServiceMessage(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
        unsupported();
    }

    /**
     * Deprecated without a removal flag, unlike status and the String overload of recoverPayment,
     * and it still throws unless overridden.
     */
    @Deprecated
    default void reprintLastTicket(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
        unsupported();
    }

    default void retrieveLastTicket(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
        unsupported();
    }

    /**
     * This overload does not forward to the two-argument retrieveLastTicket. A caller using it
     * still gets the exception when only the other form is overridden.
     */
    default void retrieveLastTicket(ExternalTerminal externalTerminal, RetrieveLastTicketRequest retrieveLastTicketRequest, TerminalDelegate terminalDelegate) {
        unsupported();
    }

    /**
     * The only operation here that reports to a TokenDelegate instead of a TerminalDelegate.
     */
    default void readMifareUID(ExternalTerminal externalTerminal, TokenDelegate tokenDelegate) {
        unsupported();
    }

    default void transactionOverview(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
        unsupported();
    }

    default void periodClosing(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
        unsupported();
    }

    default void partialPeriodClosing(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
        unsupported();
    }

    default void ticketReprintPeriodClosing(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
        unsupported();
    }

    /**
     * Marked for removal. The overload taking a RecoverPaymentRequest neither forwards to this one
     * nor is forwarded to by it, so each needs its own override to work.
     */
    @Deprecated(since = "1.36", forRemoval = true)
    default void recoverPayment(ExternalTerminal externalTerminal, String paymentRequestId, TerminalDelegate terminalDelegate) {
        unsupported();
    }

    default void recoverPayment(ExternalTerminal externalTerminal, RecoverPaymentRequest recoverPaymentRequest, TerminalDelegate terminalDelegate) {
        unsupported();
    }

    default void cardCircuits(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
        unsupported();
    }

    default void retrieveOpenPreAuthorisations(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
        unsupported();
    }

    default void activateTerminal(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
        unsupported();
    }

    default void startup(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
        unsupported();
    }

    default void terminalAdministrationOperation(ExternalTerminal externalTerminal, TerminalAdministrationRequest terminalAdministrationRequest, TerminalDelegate terminalDelegate) {
        unsupported();
    }

    @Deprecated
    default void showDisplay(ExternalTerminal externalTerminal, DisplayRequest displayRequest, TerminalDelegate terminalDelegate) {
        unsupported();
    }

    default void cardDetection(ExternalTerminal externalTerminal, CardDetectionRequest cardDetectionRequest, TerminalDelegate terminalDelegate) {
        unsupported();
    }

    default void onlineAgent(ExternalTerminal externalTerminal, OnlineAgentRequest onlineAgentRequest, TerminalDelegate terminalDelegate) {
        unsupported();
    }

    /**
     * The default ignores isSilent and throws whatever its value, and abortOnNewConnection behaves
     * the same way.
     */
    default void abort(boolean isSilent, ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
        unsupported();
    }

    default void abortOnNewConnection(boolean isSilent, ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
        unsupported();
    }

    default void showSales(ExternalTerminal externalTerminal, SalesType salesType, TerminalDelegate terminalDelegate) {
        unsupported();
    }

    default void login(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
        unsupported();
    }

    default void elmeExecuteCronJobs(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
        unsupported();
    }

    default void suspend(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate) {
        unsupported();
    }

    /**
     * Every operation defaults to this; implementations override the ones they support.
     */
    static void unsupported() {
        // Because this throws instead of returning, a default method never reaches its delegate.
        // The caller sees the error as an exception from the call itself, with the message taken
        // from MAPIError.UNSUPPORTED.description().
        throw new UnsupportedOperationException(MAPIError.UNSUPPORTED.description());
    }

}
