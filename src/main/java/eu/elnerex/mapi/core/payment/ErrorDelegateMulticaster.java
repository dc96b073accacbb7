package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.delegate.ErrorDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;

/**
 * Hands each error to every delegate it was made with, in their order: a reported error reaches
 * one delegate through both overloads before the next delegate hears of it.
 */
public class ErrorDelegateMulticaster implements ErrorDelegate {

    private final ErrorDelegate[] delegates;

    public ErrorDelegateMulticaster(ErrorDelegate... delegates) {
        this.delegates = delegates;
    }

    @Override
    public void onError(Error error) {
        for (ErrorDelegate delegate : delegates) {
            delegate.onError(error);
        }
    }

    @Override
    public void onError(MAPIError error) {
        for (ErrorDelegate delegate : delegates) {
            delegate.onError(error);
        }
    }

    @Override
    public void reportError(MAPIError error) {
        for (ErrorDelegate delegate : delegates) {
            delegate.reportError(error);
        }
    }
}
