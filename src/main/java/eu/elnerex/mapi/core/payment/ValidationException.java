package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.MAPIError;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * A request that fails a check before it is sent; errorCode() tells which.
 */
@Getter
@Accessors(fluent = true)
public class ValidationException extends Exception {

    private final MAPIError errorCode;

    public ValidationException(MAPIError errorCode) {
        super(errorCode.description());
        this.errorCode = errorCode;
    }
}
