package eu.elnerex.mapi.core.payment;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A card circuit that the terminal accepts.
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@ToString
public class CardCircuits {

    private final String cardCircuit;
}
