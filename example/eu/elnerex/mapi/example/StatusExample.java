/*
 * Sends one status request to a terminal on this machine, blocks until the delegate hears the
 * answer or an error, then ends the process. The anonymous TerminalDelegate prints the state and
 * terminal id on success, or the error text on failure. Both paths count down a one-shot latch
 * that main waits on.
 */
package eu.elnerex.mapi.example;

import eu.elnerex.mapi.api.TerminalService;
import eu.elnerex.mapi.core.Callback;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.payment.AudioOutput;
import eu.elnerex.mapi.core.payment.EReceiptRequest;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;

import java.util.concurrent.CountDownLatch;

/**
 * Asks the stand-in terminal of stubs/ (started from the README) for its status and prints what
 * the delegate receives.
 */
public class StatusExample {

    public static void main(String[] args) throws InterruptedException {
        // A count of one: the first callback of success or error releases await, and a second
        // countDown at zero does nothing.
        CountDownLatch answered = new CountDownLatch(1);
        // Channel 0 goes to port 20002, and 20007 is the port on which the library listens for the
        // terminal's channel 1.
        ExternalTerminal terminal = ExternalTerminal.builder()
                .terminalType(ExternalTerminal.TerminalType.OPI_NL)
                .host("localhost")
                .port(20002)
                .devicePort(20007)
                .workstationId("POS1")
                .build();
        new TerminalService().status(terminal, new TerminalDelegate() {
            @Override
            public void onPaymentAdministrationSuccess(PaymentAdministrationResult result) {
                System.out.println("Status: " + result.state() + ", terminal " + result.terminalId());
                answered.countDown();
            }

            @Override
            public void onError(Error error) {
                System.out.println("Error: " + error.error().description());
                answered.countDown();
            }

            // Device output and customer prompts are ignored and leave the latch alone, so only an
            // answer or an error ends the wait.
            @Override
            public void printCustomerReceiptAndSignature(PaymentReceipt paymentReceipt) {
            }

            @Override
            public void printMerchantReceiptAndSignature(PaymentReceipt paymentReceipt) {
            }

            @Override
            public void printDccOffer(PaymentReceipt paymentReceipt) {
            }

            @Override
            public void printJournalReceipt(PaymentReceipt paymentReceipt) {
            }

            @Override
            public void storeEJournal(String journal) {
            }

            @Override
            public void eReceipt(EReceiptRequest eReceiptRequest) {
            }

            @Override
            public void playAudioOutput(AudioOutput audioOutput) {
            }

            @Override
            public void askCustomerIdentification(Callback callback) {
            }

            @Override
            public void askCustomerSignature(Callback callback) {
            }

            @Override
            public void askMerchantSignature(Callback callback) {
            }
        });
        // Returns at once if a callback already ran before status returned.
        answered.await();
        // Ends the JVM even if threads started for the request are still alive.
        System.exit(0);
    }
}
