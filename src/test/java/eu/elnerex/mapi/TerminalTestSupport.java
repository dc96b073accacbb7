/*
 * Before each test, loads stubs/terminal.properties, overrides the ports and the card-detection
 * wait, and starts an OpiTerminal, which it closes after the test, so requests() holds only that
 * test's traffic. Subclasses build ExternalTerminal values that point at this instance and pass a
 * Recorder as the delegate. The Recorder stores each callback as an event tagged with its kind
 * under its own monitor and wakes any waiting thread, so a test thread can block in await until
 * the library calls back from whichever thread it uses. freePort() and requestTypes() are helpers
 * shared by the tests.
 */
package eu.elnerex.mapi;

import static org.junit.jupiter.api.Assertions.fail;

import eu.elnerex.mapi.core.Callback;
import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.request.TokenItem;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.payment.AudioOutput;
import eu.elnerex.mapi.core.payment.EReceiptRequest;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.core.token.TokenServiceDelegate;
import eu.elnerex.mapi.opi.nl.payment.administration.OpiNlPaymentAdministrationDelegate;
import eu.elnerex.mapi.stubs.OpiTerminal;

import java.io.IOException;
import java.io.Reader;
import java.net.BindException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the stand-in terminal of stubs/ on free ports for each test, and records what a delegate
 * receives.
 */
public abstract class TerminalTestSupport {

    /**
     * Kept as a field so that terminal() can read the device port chosen here, and so that a test
     * can change a value and start a new OpiTerminal with it.
     */
    protected Properties properties;
    /**
     * A test may replace this instance; stopStandIn closes whichever instance is current at the
     * end.
     */
    protected OpiTerminal standIn;

    @BeforeEach
    void startStandIn() throws IOException {
        properties = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of("stubs/terminal.properties"))) {
            properties.load(reader);
        }
        // Port 0 lets the server socket take any free port, which terminal() reads back through
        // port().
        properties.setProperty("port", "0");
        // The OpiTerminal connects to this port to print tickets, and terminal() gives the library
        // the same number, so the two always agree.
        properties.setProperty("devicePort", String.valueOf(freePort()));
        // Bounds how long a CardDetection request waits, here 300 ms, before it is answered with
        // the configured card.
        properties.setProperty("cardDetectionWaitMillis", "300");
        // start returns once the request port is bound, so terminal() can read the port straight
        // away.
        standIn = OpiTerminal.start(properties);
    }

    @AfterEach
    void stopStandIn() {
        standIn.close();
    }

    protected ExternalTerminal.ExternalTerminalBuilder terminal(ExternalTerminal.TerminalType type) {
        // The host, port and device port all come from the OpiTerminal just started, and a
        // workstation id is set because ticket and recovery calls reject an empty one.
        return ExternalTerminal.builder()
                .terminalType(type)
                .host("localhost")
                .port(standIn.port())
                .devicePort(Integer.valueOf(properties.getProperty("devicePort")))
                .workstationId("POS1");
    }

    /**
     * An OPI_NL terminal with no shift number; tests that need other settings use the builder
     * above.
     */
    protected ExternalTerminal terminal() {
        return terminal(ExternalTerminal.TerminalType.OPI_NL).build();
    }

    /**
     * A port that nothing listens on, below the range from which outgoing connections take theirs.
     */
    protected static int freePort() throws IOException {
        // The start is random in 20000 to 29999, so separate runs tend to pick different ports,
        // and the scan then moves up one port at a time; for example, a draw of 4321 tries 24321,
        // then 24322 and so on.
        for (int port = 20000 + new Random().nextInt(10000); port < 32768; port++) {
            try (ServerSocket socket = new ServerSocket(port)) {
                // Try-with-resources closes the probe socket on return, so the port is free again,
                // but nothing reserves it until the caller binds it.
                return port;
            } catch (BindException taken) {
                // Another one is tried.
            }
        }
        throw new IOException("No free port below 32768");
    }

    /**
     * The RequestType of each request that reached the stand-in, in order.
     */
    protected List<String> requestTypes() {
        // (?s) lets the dot match line breaks, and the lazy .*? stops at the first RequestType
        // attribute; for example, <ServiceRequest RequestType="GetStatus" ...> becomes GetStatus.
        // A request without that attribute does not match and is kept whole.
        return standIn.requests().stream()
                .map(request -> request.replaceFirst("(?s).*?RequestType=\"([^\"]*)\".*", "$1"))
                .toList();
    }

    /**
     * Records every callback as an event of its kind, in order.
     */
    public static class Recorder implements OpiNlPaymentAdministrationDelegate, TokenServiceDelegate {

        /**
         * The kind is fixed for each callback method below, and the value is that method's
         * argument.
         */
        public record Event(String kind, Object value) {
        }

        /**
         * Guarded by this Recorder's monitor, because callbacks and awaiting tests can run on
         * different threads.
         */
        private final List<Event> events = new ArrayList<>();

        private synchronized void record(String kind, Object value) {
            events.add(new Event(kind, value));
            // Wakes every thread blocked in await so that it rescans the list for its kind.
            notifyAll();
        }

        public synchronized List<Event> events() {
            // Returns a copy, so a test can iterate over it while callbacks keep adding events.
            return new ArrayList<>(events);
        }

        /**
         * The value of the first event of the kind, waiting up to 10 s for it.
         */
        @SuppressWarnings("unchecked")
        public synchronized <T> T await(String kind) {
            // The deadline is fixed once, so wakeups caused by events of other kinds do not extend
            // the 10 s.
            long end = System.currentTimeMillis() + 10_000;
            while (true) {
                // Each scan starts at the first event, so repeated calls for a kind return the
                // same earliest value; success() can therefore be called more than once.
                for (Event event : events) {
                    if (event.kind().equals(kind)) {
                        return (T) event.value();
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    // fail throws, so this return never completes; fail's generic return type only
                    // lets the method compile.
                    return fail("no " + kind + " in " + events);
                }
                try {
                    // wait releases the monitor, so record can add events meanwhile, and it
                    // returns on notifyAll or after the time left, after which the loop rescans.
                    wait(left);
                } catch (InterruptedException exception) {
                    return fail(exception);
                }
            }
        }

        public PaymentAdministrationResult<?> success() {
            return await("success");
        }

        public Error error() {
            return await("error");
        }

        @Override
        public void onPaymentAdministrationSuccess(PaymentAdministrationResult result) {
            record("success", result);
        }

        @Override
        public void onTokenSuccess(TokenItem tokenItem) {
            record("token", tokenItem);
        }

        @Override
        public void onError(Error error) {
            record("error", error);
        }

        @Override
        public void onError(MAPIError error) {
            // A library-level error is kept under its own kind, so error() ignores it and only
            // errors delivered as Error objects end that wait.
            record("mapiError", error);
        }

        @Override
        public void printCustomerReceiptAndSignature(PaymentReceipt paymentReceipt) {
            // Receipt events are stored in arrival order, and ticket tests compare this order
            // against the success event.
            record("customerReceipt", paymentReceipt);
        }

        @Override
        public void printMerchantReceiptAndSignature(PaymentReceipt paymentReceipt) {
            record("merchantReceipt", paymentReceipt);
        }

        @Override
        public void printDccOffer(PaymentReceipt paymentReceipt) {
            record("dccOffer", paymentReceipt);
        }

        @Override
        public void printJournalReceipt(PaymentReceipt paymentReceipt) {
            record("journalReceipt", paymentReceipt);
        }

        @Override
        public void storeEJournal(String journal) {
            record("eJournal", journal);
        }

        @Override
        public void eReceipt(EReceiptRequest eReceiptRequest) {
            record("eReceipt", eReceiptRequest);
        }

        @Override
        public void playAudioOutput(AudioOutput audioOutput) {
            record("audio", audioOutput);
        }

        @Override
        public void askCustomerIdentification(Callback callback) {
            // The Callback is stored but never invoked by the Recorder.
            record("askCustomerIdentification", callback);
        }

        @Override
        public void askCustomerSignature(Callback callback) {
            record("askCustomerSignature", callback);
        }

        @Override
        public void askMerchantSignature(Callback callback) {
            record("askMerchantSignature", callback);
        }
    }
}
