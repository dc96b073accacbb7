package eu.elnerex.mapi.opi.core.token;

import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;

/**
 * The caller's side of an OPI token request.
 */
public interface TokenServiceDelegate extends TokenDelegate {
}
