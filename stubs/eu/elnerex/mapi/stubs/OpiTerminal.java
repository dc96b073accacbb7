/*
 * Stand-in for a real card-payment terminal: it speaks OPI (length-framed XML over TCP)
 * on localhost for tests and tries. Run it with
 *     java stubs/eu/elnerex/mapi/stubs/OpiTerminal.java stubs/terminal.properties
 * or start it in-process with OpiTerminal.start(properties).
 */
package eu.elnerex.mapi.stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;

/**
 * Stand-in OPI terminal. Channel 0 answers the library's requests; channel 1 is used
 * to print tickets on the library's device port. State comes from properties and is
 * kept in memory only.
 */
public final class OpiTerminal implements Closeable {

    private static final int DEVICE_TIMEOUT_MILLIS = 5000;

    private final Properties properties = new Properties();
    private final List<String> totals;
    private final ServerSocket server;
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final Set<Detection> detections = ConcurrentHashMap.newKeySet();
    private final List<String> requests = new ArrayList<>();
    private final AtomicInteger deviceRequestId = new AtomicInteger();
    private volatile boolean closed;

    /** A card detection that is waiting for a card. */
    private static final class Detection {
        final CountDownLatch abort = new CountDownLatch(1);
        final CountDownLatch answered = new CountDownLatch(1);
    }

    private OpiTerminal(Properties properties) throws IOException {
        this.properties.putAll(properties);
        totals = new ArrayList<>(list("totals"));
        server = new ServerSocket(number("port", 0));
    }

    /** Binds the channel-0 port and serves on daemon threads; returns at once. */
    public static OpiTerminal start(Properties properties) throws IOException {
        OpiTerminal terminal = new OpiTerminal(properties);
        daemon(terminal::acceptLoop, "opi-terminal-accept");
        return terminal;
    }

    /** The bound channel-0 port. */
    public int port() {
        return server.getLocalPort();
    }

    /** A copy of every channel-0 request received so far, in order of arrival. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Stops listening and closes all connections. */
    @Override
    public void close() {
        closed = true;
        closeQuietly(server);
        sockets.forEach(OpiTerminal::closeQuietly);
    }

    /** Loads the properties file (args[0]), starts and keeps running. */
    public static void main(String[] args) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(args.length > 0 ? args[0] : "stubs/terminal.properties"))) {
            properties.load(reader);
        }
        OpiTerminal terminal = start(properties);
        System.out.println("OPI terminal listening on port " + terminal.port());
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            terminal.close();
        }
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket socket = server.accept();
                sockets.add(socket);
                daemon(() -> readLoop(socket), "opi-terminal-connection");
            } catch (IOException e) {
                return;
            }
        }
    }

    private void readLoop(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                byte[] frame = readFrame(in);
                String xml = new String(frame, StandardCharsets.UTF_8);
                System.out.println("OPI terminal <- " + xml);
                synchronized (requests) {
                    requests.add(xml);
                }
                Element request = parse(frame);
                daemon(() -> answer(socket, out, request), "opi-terminal-request");
            }
        } catch (Exception e) {
            // a malformed frame or a closed socket ends this connection
        } finally {
            sockets.remove(socket);
        }
    }

    private void answer(Socket socket, DataOutputStream out, Element request) {
        try {
            String response = switch (request.getAttribute("RequestType")) {
                case "GetStatus" -> service(request, "Success",
                        has(request, "PreAuthorisationAdministration") ? preAuthorisations() : "");
                case "Reconciliation", "PartialReconciliationWithClosure" -> service(request, "Success", reconciliation(false));
                case "ReconciliationWithClosure" -> service(request, "Success", reconciliation(true));
                case "GetCardCircuits" -> service(request, "Success", cardCircuits());
                case "TicketReprint" -> service(request, printTicket(socket, request) ? "Success" : "Failure", "");
                case "RepeatLastMessage" -> repeatLastMessage(request);
                case "CardDetection" -> cardDetection(out, request);
                case "AbortRequest" -> service(request, abortDetections() ? "Success" : "Failure", "");
                // CardRead answers Success at once with the configured cardUid, without reading
                // any card as a real terminal would.
                case "CardRead" -> card(request, "Success", "", "", "", "CardUID", get("cardUid"));
                case "StartMenu", "ServiceMenu", "Suspend", "Administration", "OnlineAgent" -> service(request, "Success", "");
                default -> service(request, "Failure", "");
            };
            if (response != null) {
                send(out, response);
            }
        } catch (Exception e) {
            closeQuietly(socket);
        }
    }

    private String preAuthorisations() {
        StringBuilder b = new StringBuilder();
        for (String entry : list("openPreAuthorisations")) {
            int i = entry.lastIndexOf(':');
            b.append("<PreAuthorisation").append(attr("Reference", entry.substring(0, i)))
                    .append(attr("Amount", entry.substring(i + 1))).append("/>");
        }
        return wrap("PreAuthorisationAdministration", b.toString());
    }

    private String reconciliation(boolean closure) {
        StringBuilder b = new StringBuilder();
        synchronized (totals) {
            for (String entry : totals) {
                String[] f = entry.split(":");
                b.append("<TotalAmount").append(attr("CardCircuit", f[0])).append(attr("NumberPayments", f[1]))
                        .append(">").append(escape(f[2])).append("</TotalAmount>");
            }
            if (closure) {
                totals.clear();
            }
        }
        return wrap("Reconciliation", b.toString());
    }

    private String cardCircuits() {
        StringBuilder b = new StringBuilder();
        for (String circuit : list("cardCircuits")) {
            b.append("<CardCircuit>").append(escape(circuit)).append("</CardCircuit>");
        }
        return wrap("CardCircuitCollection", b.toString());
    }

    private String repeatLastMessage(Element request) {
        if (get("lastPayment.amount").isEmpty()) {
            return card(request, "Failure", "", "", "");
        }
        // The repeated answer is built from the lastPayment.* properties, not from a payment this
        // stub handled. It keeps no record of transactions, so the answer is the same on every
        // call until the properties change.
        return card(request, "Success", get("lastPayment.requestId"), get("lastPayment.amount"), get("lastPayment.currency"),
                "CardCircuit", get("lastPayment.cardCircuit"), "CardPAN", get("lastPayment.pan"),
                "ApprovalCode", get("lastPayment.approvalCode"));
    }

    /** Sends its own answer, so that an abort can wait for it; returns null. */
    private String cardDetection(DataOutputStream out, Element request) throws Exception {
        Detection detection = new Detection();
        detections.add(detection);
        try {
            // This stub finds a card once cardDetectionWaitMillis passes without an abort, and
            // answers with the card fixed in the card.* properties; with the default of 0 it
            // answers at once. A real terminal waits for a card to be presented and reads it.
            detection.abort.await(number("cardDetectionWaitMillis", 0), TimeUnit.MILLISECONDS);
            boolean aborted = !detections.remove(detection);
            send(out, aborted ? card(request, "Aborted", "", "", "")
                    : card(request, "Success", "", "", "", "CardCircuit", get("card.circuit"),
                            "CardPAN", get("card.pan"), "ExpiryDate", get("card.expiry")));
            return null;
        } finally {
            detections.remove(detection);
            detection.answered.countDown();
        }
    }

    /** Ends every waiting card detection; true if there was one. */
    private boolean abortDetections() throws InterruptedException {
        boolean any = false;
        for (Detection detection : List.copyOf(detections)) {
            if (detections.remove(detection)) {
                any = true;
                detection.abort.countDown();
                detection.answered.await(DEVICE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            }
        }
        return any;
    }

    /** Prints the ticket on channel 1 (customer, then merchant copy); true if both succeeded. */
    private boolean printTicket(Socket channel0, Element request) {
        // The reprinted ticket is the fixed ticket property split on '|', the same on every call,
        // not the receipt of the last transaction as on a real terminal. An empty property gives
        // Failure without opening channel 1.
        String ticket = get("ticket");
        if (ticket.isEmpty()) {
            return false;
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(channel0.getInetAddress(), number("devicePort", 20007)), DEVICE_TIMEOUT_MILLIS);
            socket.setSoTimeout(DEVICE_TIMEOUT_MILLIS);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            for (String target : List.of("PrinterReceipt", "Printer")) {
                StringBuilder b = new StringBuilder("<DeviceRequest").append(attr("RequestType", "Output"))
                        .append(attr("WorkstationID", request.getAttribute("WorkstationID")))
                        .append(attr("RequestID", String.valueOf(deviceRequestId.incrementAndGet())))
                        .append("><Output").append(attr("OutDeviceTarget", target)).append(">");
                for (String line : ticket.split("\\|")) {
                    b.append("<TextLine>").append(escape(line)).append("</TextLine>");
                }
                send(out, b.append("</Output></DeviceRequest>").toString());
                Element response = parse(readFrame(in));
                if (!"DeviceResponse".equals(response.getTagName())
                        || !"Success".equals(response.getAttribute("OverallResult"))) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private String service(Element request, String result, String extra) {
        return "<ServiceResponse" + header(request, result) + ">" + terminal() + extra + "</ServiceResponse>";
    }

    /** A card answer; Tender holds only the amount and authorisation attributes that have values. */
    private String card(Element request, String result, String originalRequestId, String amount, String currency,
            String... authorisation) {
        StringBuilder b = new StringBuilder("<CardServiceResponse").append(header(request, result)).append(">").append(terminal());
        if (!originalRequestId.isEmpty()) {
            b.append("<OriginalHeader").append(attr("RequestID", originalRequestId)).append("/>");
        }
        StringBuilder attributes = new StringBuilder();
        for (int i = 0; i < authorisation.length; i += 2) {
            if (!authorisation[i + 1].isEmpty()) {
                attributes.append(attr(authorisation[i], authorisation[i + 1]));
            }
        }
        if (!amount.isEmpty() || attributes.length() > 0) {
            b.append("<Tender>");
            if (!amount.isEmpty()) {
                b.append("<TotalAmount").append(currency.isEmpty() ? "" : attr("Currency", currency)).append(">")
                        .append(escape(amount)).append("</TotalAmount>");
            }
            if (attributes.length() > 0) {
                b.append("<Authorisation").append(attributes).append("/>");
            }
            b.append("</Tender>");
        }
        return b.append("</CardServiceResponse>").toString();
    }

    private static String header(Element request, String result) {
        return attr("RequestType", request.getAttribute("RequestType"))
                + attr("WorkstationID", request.getAttribute("WorkstationID"))
                + attr("RequestID", request.getAttribute("RequestID"))
                + attr("OverallResult", result);
    }

    private String terminal() {
        return "<Terminal" + attr("TerminalID", get("terminalId")) + "/>";
    }

    private static String wrap(String name, String content) {
        return content.isEmpty() ? "<" + name + "/>" : "<" + name + ">" + content + "</" + name + ">";
    }

    private static String attr(String name, String value) {
        return " " + name + "=\"" + escape(value) + "\"";
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static boolean has(Element request, String name) {
        return request.getElementsByTagName(name).getLength() > 0;
    }

    private String get(String key) {
        return properties.getProperty(key, "").trim();
    }

    private int number(String key, int fallback) {
        String value = get(key);
        return value.isEmpty() ? fallback : Integer.parseInt(value);
    }

    private List<String> list(String key) {
        return Arrays.stream(get(key).split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
    }

    private static byte[] readFrame(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            throw new IOException("bad frame length " + length);
        }
        byte[] frame = new byte[length];
        in.readFully(frame);
        return frame;
    }

    private static void send(DataOutputStream out, String xml) throws IOException {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        synchronized (out) {
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
        }
    }

    private static Element parse(byte[] xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml)).getDocumentElement();
    }

    private static void daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
            // nothing to do
        }
    }
}
