/*
 * An immutable pair of a reference and an amount, which Result lists in openPreAuthorisations. Its
 * toString prints both fields.
 */
package eu.elnerex.mapi.core.api.response.result;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A pre-authorisation that the terminal holds open.
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@ToString
public class OpenPreAuthorisation {

    private final String reference;
    private final BigDecimal amount;
}
