package eu.elnerex.mapi.core.api.response.delegate;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.result.Error;

/**
 * Where the connection layer reports what went wrong.
 */
public interface ErrorDelegate {

    void onError(Error error);

    default void onError(MAPIError error) {
    }

    /**
     * Reports the error through both overloads.
     */
    default void reportError(MAPIError error) {
        onError(error);
        onError(new Error(error));
    }
}
