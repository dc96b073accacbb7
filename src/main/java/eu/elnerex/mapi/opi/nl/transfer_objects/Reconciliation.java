/*
 * Maps the totals of a reconciliation answer, one TotalAmount element per card circuit with its
 * payment count as an attribute and its amount as the element's text.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import hidden.org.simpleframework.xml.Attribute;
import hidden.org.simpleframework.xml.ElementList;
import hidden.org.simpleframework.xml.Text;

import java.math.BigDecimal;
import java.util.List;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * The totals of a reconciliation, one per card circuit.
 */
@Getter
@Accessors(fluent = true)
public class Reconciliation {

    @ElementList(entry = "TotalAmount", inline = true, required = false)
    private List<TotalAmount> totalAmounts;

    @Getter
    @Accessors(fluent = true)
    public static class TotalAmount {

        @Attribute(name = "CardCircuit", required = false)
        private String cardCircuit;

        /**
         * Being an int, a missing NumberPayments attribute leaves the count at 0 rather than null.
         */
        @Attribute(name = "NumberPayments", required = false)
        private int numberPayments;

        @Text
        private BigDecimal amount;
    }
}
