package eu.elnerex.mapi.core.api.request;

/**
 * Asks the terminal to wait for a card and tell which card was presented.
 */
public class CardDetectionRequest {
}
