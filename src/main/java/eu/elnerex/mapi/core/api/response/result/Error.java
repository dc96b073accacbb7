package eu.elnerex.mapi.core.api.response.result;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.Result;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An error for the caller's delegate, with the terminal's result where there is one.
 */
@Getter
@Setter
@Accessors(fluent = true)
@ToString
public class Error {

    private final MAPIError error;
    private Result result;

    public Error(MAPIError error) {
        this.error = error;
    }
}
