package eu.elnerex.mapi.core.api.response.delegate;

import eu.elnerex.mapi.core.api.request.TokenItem;

/**
 * The caller's side of a token request, such as reading a Mifare card's UID.
 */
public interface TokenDelegate extends ErrorDelegate {

    void onTokenSuccess(TokenItem tokenItem);
}
