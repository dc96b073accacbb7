package eu.elnerex.mapi.core.payment;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The lines of a receipt that the terminal hands to the point of sale to print or store.
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@ToString
public class PaymentReceipt {

    private final List<String> lines;
}
