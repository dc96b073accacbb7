package eu.elnerex.mapi.opi.nl.payment.administration;

import eu.elnerex.mapi.opi.api.administration.response.PaymentAdministrationDelegate;

/**
 * The caller's side of an OPI-NL administration request.
 */
public interface OpiNlPaymentAdministrationDelegate extends PaymentAdministrationDelegate {
}
