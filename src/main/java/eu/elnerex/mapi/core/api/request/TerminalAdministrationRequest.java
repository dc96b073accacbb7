package eu.elnerex.mapi.core.api.request;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * An administration operation for the terminal to run.
 */
@Getter
@Accessors(fluent = true)
@Builder
public class TerminalAdministrationRequest {

    private String operation;
}
