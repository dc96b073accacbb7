package eu.elnerex.mapi.core.api.response.delegate;

import eu.elnerex.mapi.core.Callback;
import eu.elnerex.mapi.core.payment.AudioOutput;
import eu.elnerex.mapi.core.payment.EReceiptRequest;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentReceipt;

/**
 * The caller's side of a terminal request: the answer, and what the terminal asks the point of
 * sale to print, store, play or ask while the request runs.
 */
public interface TerminalDelegate extends ErrorDelegate {

    void onPaymentAdministrationSuccess(PaymentAdministrationResult result);

    void printCustomerReceiptAndSignature(PaymentReceipt paymentReceipt);

    void printMerchantReceiptAndSignature(PaymentReceipt paymentReceipt);

    void printDccOffer(PaymentReceipt paymentReceipt);

    void printJournalReceipt(PaymentReceipt paymentReceipt);

    void storeEJournal(String journal);

    void eReceipt(EReceiptRequest eReceiptRequest);

    void playAudioOutput(AudioOutput audioOutput);

    void askCustomerIdentification(Callback callback);

    void askCustomerSignature(Callback callback);

    void askMerchantSignature(Callback callback);
}
