package eu.elnerex.mapi.core.api.request;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Names the payment, by its request id, whose outcome is to be recovered.
 */
@Getter
@Accessors(fluent = true)
@Builder
public class RecoverPaymentRequest {

    private String paymentRequestId;
}
