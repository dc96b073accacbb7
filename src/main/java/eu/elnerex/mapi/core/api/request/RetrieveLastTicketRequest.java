package eu.elnerex.mapi.core.api.request;

/**
 * Asks for the last ticket.
 */
public class RetrieveLastTicketRequest {
}
