package eu.elnerex.mapi.opi.api.administration.response;

import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;

/**
 * The caller's side of an OPI administration request.
 */
public interface PaymentAdministrationDelegate extends TerminalDelegate {
}
