package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.opi.nl.domain.ResultType;

import java.util.concurrent.ExecutorService;

import lombok.AllArgsConstructor;

/**
 * Hands a state machine's result to the caller's delegate on the executor: a success as a
 * PaymentAdministrationResult, anything else as an Error that carries the failure.
 */
@AllArgsConstructor
public class OpiPaymentAdministrationDelegate<T extends TerminalDelegate> {

    private final T terminalDelegate;
    private final ExecutorService executorService;

    /**
     * A payment, or an answer that holds the last payment, succeeds with the PaymentResult made
     * from that payment; any other success with the result's own fields.
     */
    public void onResult(Result result) {
        ConvertibleResultWrapper wrapper = new ConvertibleResultWrapper(result);
        Result payment = ResultType.PAYMENT.equals(result.resultType()) ? result : result.lastPaymentResult();
        executorService.execute(() -> {
            if (!ResultState.SUCCESS.equals(wrapper.overallResult())) {
                terminalDelegate.onError(new Error(MAPIError.TERMINAL_REQUEST_FAILED)
                        .result(PaymentAdministrationResult.failure(wrapper)));
            } else if (payment != null) {
                terminalDelegate.onPaymentAdministrationSuccess(
                        PaymentAdministrationResult.success(PaymentResult.from(new ConvertibleResultWrapper(payment))));
            } else {
                terminalDelegate.onPaymentAdministrationSuccess(PaymentAdministrationResult.success(wrapper));
            }
        });
    }
}
