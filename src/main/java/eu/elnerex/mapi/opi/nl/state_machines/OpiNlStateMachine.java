/*
 * Builds and sends one XML ServiceRequest per start and turns the matching answer into a Result.
 * Builder fills the shared fields on a fresh machine. start then numbers the request from a
 * process-wide counter, writes it with the Simple XML serializer and sends it through the
 * communication delegate, whose callback keeps only the answer with the same RequestID. Subclasses
 * supply the request type and may add to the request, to the result and to its delivery.
 */
package eu.elnerex.mapi.opi.nl.state_machines;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.Workstation;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.virtual_socket.OpiCommunicationDelegate;
import eu.elnerex.mapi.opi.nl.domain.PaymentCard;
import eu.elnerex.mapi.opi.nl.domain.PaymentDetails;
import eu.elnerex.mapi.opi.nl.domain.Result;
import eu.elnerex.mapi.opi.nl.payment.OpiConnectionManager;
import eu.elnerex.mapi.opi.nl.payment.OpiPaymentAdministrationDelegate;
import eu.elnerex.mapi.opi.nl.transfer_objects.AbstractResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceResponse;
import eu.elnerex.mapi.opi.nl.transfer_objects.PosData;
import eu.elnerex.mapi.opi.nl.transfer_objects.ServiceRequest;

import hidden.org.simpleframework.xml.Serializer;
import hidden.org.simpleframework.xml.core.Persister;
import hidden.org.simpleframework.xml.stream.Format;

import java.io.StringWriter;
import java.time.OffsetDateTime;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * The exchange that every OPI-NL state machine runs: it sends its ServiceRequest on channel 0,
 * takes the answer with the same RequestID, builds a Result from it and hands that to its
 * delegate. Each machine adds its request type, what it sends and what it reads.
 */
public abstract class OpiNlStateMachine<R extends AbstractResponse> {

    /**
     * Shared by all machines, so ids don't repeat within the process. The seed keeps the last nine
     * decimal digits of the millisecond clock: a reading of 5_123_456_789_012 seeds 456_789_012,
     * so the first id is 456_789_013.
     */
    private static final AtomicLong REQUEST_IDS = new AtomicLong(System.currentTimeMillis() % 1_000_000_000L);

    /**
     * The class the answer XML is read into; read returns null when the answer doesn't fit it.
     */
    private final Class<R> responseType;
    protected OpiPaymentAdministrationDelegate<?> administrationDelegate;
    protected OpiCommunicationDelegate opiCommunicationDelegate;
    protected Workstation workstationId;
    protected Logger logger;
    protected Serializer xmlMapper;
    protected String languageCode;
    protected String shiftNumber;
    protected ExternalTerminal terminal;

    protected OpiNlStateMachine(Class<R> responseType) {
        this.responseType = responseType;
    }

    protected abstract RequestType requestType();

    /**
     * Adds what this machine's request holds beyond the common parts.
     */
    protected ServiceRequest.ServiceRequestBuilder<?, ?> request(ServiceRequest.ServiceRequestBuilder<?, ?> request) {
        return request;
    }

    /**
     * Adds what this machine reads from the answer.
     */
    protected Result.ResultBuilder result(Result.ResultBuilder result, R response) {
        // Default for machines that read nothing beyond the state, request type, id and terminal
        // id that start sets.
        return result.initialiseAsAdministrationResult();
    }

    /**
     * Overridable; the default passes every result, successful or not, to the administration
     * delegate, which must be set through initialiseAsAdministrationFlow.
     */
    protected void deliver(Result result) {
        administrationDelegate.onResult(result);
    }

    /**
     * Sends the request. onEnd runs once, when the answer has come or the exchange ended without
     * one, before the result goes to the delegate.
     */
    public void start(Runnable onEnd) {
        // A fresh id per start, so the same machine started twice sends two different ids.
        String requestId = String.valueOf(REQUEST_IDS.incrementAndGet());
        String message;
        try {
            StringWriter writer = new StringWriter();
            // The common fields are set first, request() adds the machine's own, and the request
            // is serialized into a string. PosData gets the current time as ISO-8601 text with its
            // offset.
            xmlMapper.write(request(ServiceRequest.builder()
                    .requestType(requestType().value())
                    .workstationId(workstationId.value())
                    .requestId(requestId)
                    .posData(new PosData(OffsetDateTime.now().toString(), shiftNumber, languageCode))).build(), writer);
            message = writer.toString();
        } catch (Exception exception) {
            // A serialization failure is thrown on the thread running start before anything is
            // sent, so onEnd never runs in that case.
            throw new IllegalStateException("The request can't be written", exception);
        }
        logger.info(terminal.terminalType() + " -> " + message);
        // The callback returns false for an answer it can't read or that carries another
        // RequestID, and true once this exchange is over.
        opiCommunicationDelegate.send(message, answer -> {
            // A null answer ends the exchange without a result: onEnd runs, but the delegate hears
            // nothing.
            if (answer == null) {
                onEnd.run();
                return true;
            }
            R response = read(answer);
            if (response == null || !requestId.equals(response.requestId())) {
                return false;
            }
            logger.info(terminal.terminalType() + " <- " + answer);
            // onEnd comes before deliver, so under startStateMachine the flow is released and
            // closeWhenIdle is called before the caller learns the result.
            onEnd.run();
            deliver(result(Result.builder()
                    .withState(response.overallResult())
                    .withRequestType(requestType())
                    .requestId(requestId)
                    .terminalId(response.terminalId()), response).build());
            return true;
        });
    }

    private R read(String answer) {
        try {
            // Non-strict reading lets the answer carry elements the response class doesn't map;
            // any exception becomes null, which the callback handles like an answer to another
            // request.
            return xmlMapper.read(responseType, answer, false);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * The payment that a card answer describes, under the given request id; null without a tender.
     */
    static PaymentDetails paymentDetails(CardServiceResponse response, String paymentRequestId) {
        CardServiceResponse.Tender tender = response.tender();
        if (tender == null) {
            return null;
        }
        CardServiceResponse.TotalAmount total = tender.totalAmount();
        // A missing authorisation is replaced by an empty one, so the fields below come from that
        // object instead of failing on null.
        CardServiceResponse.Authorisation authorisation = tender.authorisation() != null
                ? tender.authorisation() : new CardServiceResponse.Authorisation();
        // Amount and currency are null when the tender has no total.
        return PaymentDetails.builder()
                .requestId(paymentRequestId)
                .workstationId(response.workstationId())
                .terminalId(response.terminalId())
                .amount(total != null ? total.amount() : null)
                .currency(total != null ? total.currency() : null)
                .timestamp(authorisation.timeStamp())
                .acquirerId(authorisation.acquirerId())
                .approvalCode(authorisation.approvalCode())
                .paymentCard(PaymentCard.builder()
                        .cardCircuit(authorisation.cardCircuit())
                        .pan(authorisation.cardPan())
                        .expiryDate(authorisation.expiryDate())
                        .build())
                .build();
    }

    /**
     * The builder that every machine's Builder extends, so that each call returns the machine's
     * own Builder.
     */
    public abstract static class Builder<M extends OpiNlStateMachine<?>, B extends Builder<M, B>> {

        protected final M machine;

        protected Builder(M machine) {
            this.machine = machine;
        }

        /**
         * The cast holds because each concrete Builder passes itself as B.
         */
        @SuppressWarnings("unchecked")
        private B self() {
            return (B) this;
        }

        public B initialiseAsAdministrationFlow(OpiPaymentAdministrationDelegate<?> administrationDelegate) {
            machine.administrationDelegate = administrationDelegate;
            return self();
        }

        public B opiCommunicationDelegate(OpiCommunicationDelegate opiCommunicationDelegate) {
            machine.opiCommunicationDelegate = opiCommunicationDelegate;
            return self();
        }

        public B workstationId(Workstation workstationId) {
            machine.workstationId = workstationId;
            return self();
        }

        public B logger(Logger logger) {
            machine.logger = logger;
            return self();
        }

        /**
         * Takes no argument: it creates a fresh Simple XML Persister that writes with indent 0.
         */
        public B xmlMapper() {
            machine.xmlMapper = new Persister(new Format(0));
            return self();
        }

        public B languageCode(String languageCode) {
            machine.languageCode = languageCode;
            return self();
        }

        public B shiftNumber(String shiftNumber) {
            machine.shiftNumber = shiftNumber;
            return self();
        }

        public B terminal(ExternalTerminal terminal) {
            machine.terminal = terminal;
            return self();
        }

        public B socketManager(OpiConnectionManager socketManager) {
            return self();
        }

        /**
         * Returns the same machine the setters filled, not a copy, so a second build gives that
         * instance again.
         */
        public M build() {
            return machine;
        }
    }
}
