/*
 * Builder-made card data nested in PaymentDetails. Any field the builder leaves unset stays null.
 */
package eu.elnerex.mapi.opi.nl.domain;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * The card of a payment.
 */
@Getter
@Accessors(fluent = true)
@Builder
public class PaymentCard {

    private String cardCircuit;
    private String pan;
    private String expiryDate;
}
