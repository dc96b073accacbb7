package eu.elnerex.mapi.core.virtual_socket;

import java.util.function.Predicate;

/**
 * What a state machine sends its messages through: a connection's channel 0, or a cloud
 * terminal's own delegate.
 */
public interface OpiCommunicationDelegate {

    /**
     * Sends the message and hands each message that comes back on channel 0 to the receiver until
     * it returns true. When the exchange ends without an answer (the terminal did not answer in
     * time, or the connection was lost), the error goes to the error delegate and the receiver is
     * given null.
     */
    void send(String message, Predicate<String> receiver);
}
