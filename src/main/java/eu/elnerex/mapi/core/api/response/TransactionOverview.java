package eu.elnerex.mapi.core.api.response;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The terminal's totals, one per card circuit.
 */
@Getter
@Accessors(fluent = true)
@ToString
public class TransactionOverview {

    private List<Total> totals = new ArrayList<>();

    /**
     * The number of payments and their amount for one card circuit.
     */
    @Getter
    @Accessors(fluent = true)
    @AllArgsConstructor
    @ToString
    public static class Total {

        private final String cardCircuit;
        private final int count;
        private final BigDecimal amount;
    }
}
