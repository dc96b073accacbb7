package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.delegate.ErrorDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.virtual_socket.OpiCommunicationDelegate;
import eu.elnerex.mapi.opi.nl.transfer_objects.DeviceRequest;
import eu.elnerex.mapi.opi.nl.transfer_objects.DeviceResponse;

import hidden.org.simpleframework.xml.Serializer;
import hidden.org.simpleframework.xml.core.Persister;
import hidden.org.simpleframework.xml.stream.Format;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * One connection to a terminal. Channel 0 goes to the terminal's port; unless only channel 0 is
 * asked for, the library also listens on the device port, where the terminal sends output for
 * the point of sale's devices. Every message is a 4-byte big-endian length and then the UTF-8 XML.
 * Channel-0 messages are read on a thread of their own and handed to the exchanges that wait.
 */
public class OpiConnectionManager {

    private static final int CONNECT_TIMEOUT_MILLISECONDS = 5000;
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "OPI T2 timer");
        thread.setDaemon(true);
        return thread;
    });

    private final ErrorDelegate delegate;
    private final ExternalTerminal terminal;
    private final ConnectionManager.ChannelSelector channelSelector;
    private final Serializer xmlMapper = new Persister(new Format(0));
    private final List<Exchange> exchanges = new ArrayList<>();
    private final List<Socket> deviceSockets = new ArrayList<>();
    private Socket socket;
    private DataOutputStream channel0;
    private ServerSocket deviceServer;
    private Thread channel1Listener;
    private boolean flowEnded;
    private boolean closed;
    private StateMachineManager stateMachineManager;

    OpiConnectionManager(ErrorDelegate delegate, ExternalTerminal terminal, ConnectionManager.ChannelSelector channelSelector) {
        this.delegate = delegate;
        this.terminal = terminal;
        this.channelSelector = channelSelector;
    }

    /**
     * The manager is told when this connection closes, so that it can let go of its flow.
     */
    public synchronized void setStateMachineManager(StateMachineManager stateMachineManager) {
        this.stateMachineManager = stateMachineManager;
    }

    /**
     * Opens channel 0 and, where asked for, listens for channel 1. A device port that can't be
     * listened on leaves the flow without device output.
     */
    void connect() throws IOException {
        Socket channel0Socket = new Socket();
        channel0Socket.connect(new InetSocketAddress(terminal.host(), terminal.port()), CONNECT_TIMEOUT_MILLISECONDS);
        synchronized (this) {
            socket = channel0Socket;
            channel0 = new DataOutputStream(socket.getOutputStream());
        }
        start("OPI channel 0", this::readChannel0);
        if (channelSelector == ConnectionManager.ChannelSelector.CHANNEL_0_AND_1 && terminal.devicePort() != null) {
            try {
                ServerSocket server = new ServerSocket();
                server.setReuseAddress(true);
                server.bind(new InetSocketAddress(terminal.devicePort()));
                synchronized (this) {
                    deviceServer = server;
                    channel1Listener = start("OPI channel 1", this::acceptChannel1);
                }
            } catch (IOException exception) {
                MPALogging.log("Channel 1 is not available on port " + terminal.devicePort() + ": " + exception);
            }
        }
    }

    /**
     * A delegate that sends on this connection's channel 0 and reports to errorDelegate when no
     * answer comes within the timeout or the connection is lost.
     */
    public OpiCommunicationDelegate createOpiCommunicationDelegate(ErrorDelegate errorDelegate, long timeoutMilliseconds) {
        return (message, receiver) -> {
            Exchange exchange = new Exchange(receiver, errorDelegate);
            try {
                synchronized (this) {
                    if (closed || channel0 == null) {
                        throw new IOException("the connection is not open");
                    }
                    exchanges.add(exchange);
                    exchange.timeout = TIMER.schedule(() -> endWithoutAnswer(exchange, MAPIError.TERMINAL_TIMEOUT),
                            timeoutMilliseconds, TimeUnit.MILLISECONDS);
                    writeFrame(channel0, message);
                }
            } catch (IOException exception) {
                MPALogging.log("Sending to the terminal failed: " + exception);
                if (exchange.timeout == null) {
                    receiver.test(null);
                    errorDelegate.reportError(MAPIError.TERMINAL_CONNECTION_LOST);
                }
                close();
            }
        };
    }

    /**
     * Ends the flow on this connection: stops listening for channel 1 at once, and closes channel 0
     * once no exchange waits on it any more.
     */
    void closeWhenIdle() {
        boolean idle;
        Thread listener;
        synchronized (this) {
            flowEnded = true;
            quietlyClose(deviceServer);
            idle = exchanges.isEmpty();
            listener = channel1Listener;
        }
        join(listener);
        if (idle) {
            close();
        }
    }

    /**
     * Closes both channels. Exchanges that still wait end with TERMINAL_CONNECTION_LOST.
     */
    public void close() {
        List<Exchange> waiting;
        StateMachineManager manager;
        Thread listener;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            waiting = new ArrayList<>(exchanges);
            manager = stateMachineManager;
            quietlyClose(socket);
            quietlyClose(deviceServer);
            deviceSockets.forEach(OpiConnectionManager::quietlyClose);
            listener = channel1Listener;
        }
        join(listener);
        if (manager != null) {
            manager.release(this);
        }
        waiting.forEach(exchange -> endWithoutAnswer(exchange, MAPIError.TERMINAL_CONNECTION_LOST));
    }

    private void readChannel0() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                String message = readFrame(in);
                Exchange answered = null;
                for (Exchange exchange : waitingExchanges()) {
                    if (exchange.receiver.test(message)) {
                        answered = exchange;
                        break;
                    }
                }
                if (answered != null && remove(answered) && idle()) {
                    close();
                }
            }
        } catch (IOException exception) {
            // The terminal or this side closed channel 0.
        }
        close();
    }

    private void acceptChannel1() {
        try {
            while (true) {
                Socket device = deviceServer.accept();
                synchronized (this) {
                    deviceSockets.add(device);
                }
                start("OPI channel 1 device", () -> serveChannel1(device));
            }
        } catch (IOException exception) {
            // The listener was closed with the connection.
        }
    }

    /**
     * Hands each DeviceRequest to the delegate and answers it with Success.
     */
    private void serveChannel1(Socket device) {
        try (device) {
            DataInputStream in = new DataInputStream(device.getInputStream());
            DataOutputStream out = new DataOutputStream(device.getOutputStream());
            while (true) {
                DeviceRequest request = xmlMapper.read(DeviceRequest.class, readFrame(in), false);
                output(request.output());
                StringWriter response = new StringWriter();
                xmlMapper.write(DeviceResponse.builder()
                        .requestType(request.requestType())
                        .workstationId(request.workstationId())
                        .requestId(request.requestId())
                        .overallResult("Success")
                        .build(), response);
                writeFrame(out, response.toString());
            }
        } catch (Exception exception) {
            // The terminal closed channel 1 or sent what is not a DeviceRequest.
        }
    }

    private void output(DeviceRequest.Output output) {
        if (output == null || !(delegate instanceof TerminalDelegate terminalDelegate)) {
            return;
        }
        List<String> lines = output.textLines() != null ? output.textLines() : List.of();
        switch (String.valueOf(output.outDeviceTarget())) {
            case "PrinterReceipt" -> terminalDelegate.printCustomerReceiptAndSignature(new PaymentReceipt(lines));
            case "Printer" -> terminalDelegate.printMerchantReceiptAndSignature(new PaymentReceipt(lines));
            case "JournalPrinter" -> terminalDelegate.printJournalReceipt(new PaymentReceipt(lines));
            case "E-Journal" -> terminalDelegate.storeEJournal(String.join("\n", lines));
            default -> MPALogging.log("No device for output to " + output.outDeviceTarget());
        }
    }

    private void endWithoutAnswer(Exchange exchange, MAPIError error) {
        if (remove(exchange)) {
            exchange.receiver.test(null);
            exchange.errorDelegate.reportError(error);
            if (idle()) {
                close();
            }
        }
    }

    /**
     * Ends the exchange; false when it had ended already.
     */
    private synchronized boolean remove(Exchange exchange) {
        if (exchange.timeout != null) {
            exchange.timeout.cancel(false);
        }
        return exchanges.remove(exchange);
    }

    /**
     * True when the flow has ended and nothing waits on the connection any more.
     */
    private synchronized boolean idle() {
        return flowEnded && exchanges.isEmpty();
    }

    private synchronized List<Exchange> waitingExchanges() {
        return new ArrayList<>(exchanges);
    }

    private static String readFrame(DataInputStream in) throws IOException {
        byte[] message = new byte[in.readInt()];
        in.readFully(message);
        return new String(message, StandardCharsets.UTF_8);
    }

    private static void writeFrame(DataOutputStream out, String message) throws IOException {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }

    private static Thread start(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /**
     * Waits for the channel-1 listener to end: a closed listener lets go of the device port only
     * once its thread has left accept, and the flow that follows listens on the same port.
     */
    private static void join(Thread listener) {
        try {
            if (listener != null) {
                listener.join();
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    private static void quietlyClose(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException exception) {
            // Nothing is left to do with a connection that fails to close.
        }
    }

    private static class Exchange {

        private final Predicate<String> receiver;
        private final ErrorDelegate errorDelegate;
        private ScheduledFuture<?> timeout;

        Exchange(Predicate<String> receiver, ErrorDelegate errorDelegate) {
            this.receiver = receiver;
            this.errorDelegate = errorDelegate;
        }
    }
}
