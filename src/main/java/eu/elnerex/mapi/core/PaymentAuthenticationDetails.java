package eu.elnerex.mapi.core;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * What the terminal asks the point of sale to check for a payment.
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
public class PaymentAuthenticationDetails {

    private final Boolean requestCustomerIdentification;
    private final Boolean requestCustomerSignature;
    private final Boolean requestMerchantSignature;
}
