/*
 * Declares the administration calls twice over, once for PaymentAdministrationDelegate and once
 * for OpiNlPaymentAdministrationDelegate. Java picks the overload from the static type of the
 * delegate argument.
 */
package eu.elnerex.mapi.opi.api.administration;

import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.api.administration.response.PaymentAdministrationDelegate;
import eu.elnerex.mapi.opi.core.token.TokenServiceDelegate;
import eu.elnerex.mapi.opi.nl.payment.administration.OpiNlPaymentAdministrationDelegate;

/**
 * The OPI administration operations for callers that pass the OPI delegates.
 */
public interface OpiAdministrationApi {

    void status(ExternalTerminal terminal, PaymentAdministrationDelegate paymentAdministrationDelegate);

    void repeatLastMessage(ExternalTerminal terminal, PaymentAdministrationDelegate paymentAdministrationDelegate);

    void reprintLastTicket(ExternalTerminal terminal, PaymentAdministrationDelegate paymentAdministrationDelegate);

    void displayStartMenu(ExternalTerminal terminal, PaymentAdministrationDelegate paymentAdministrationDelegate);

    /**
     * The one call that takes a TokenServiceDelegate, whose success callback is onTokenSuccess
     * with a TokenItem.
     */
    void readMifareUID(ExternalTerminal terminal, TokenServiceDelegate tokenServiceDelegate);

    void status(ExternalTerminal terminal, OpiNlPaymentAdministrationDelegate paymentAdministrationDelegate);

    void repeatLastMessage(ExternalTerminal terminal, OpiNlPaymentAdministrationDelegate paymentAdministrationDelegate);

    /**
     * Named reprintTicket, unlike reprintLastTicket above, so the two are separate methods rather
     * than overloads.
     */
    void reprintTicket(ExternalTerminal terminal, OpiNlPaymentAdministrationDelegate paymentAdministrationDelegate);
}
