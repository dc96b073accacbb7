package eu.elnerex.mapi.core;

import eu.elnerex.mapi.core.payment.ValidationException;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * The id under which the point of sale talks to the terminal; every request carries it.
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class Workstation {

    private final String value;

    public static Workstation id(String workstationId) {
        return new Workstation(workstationId);
    }

    /**
     * A terminal without a workstation id, or with a blank one, is rejected.
     */
    public static void validateWorkstationId(ExternalTerminal externalTerminal) throws ValidationException {
        if (externalTerminal.workstationId() == null || externalTerminal.workstationId().isBlank()) {
            throw new ValidationException(MAPIError.INVALID_WORKSTATION_ID);
        }
    }
}
