package eu.elnerex.mapi.core.api.request;

/**
 * Flexo data that a terminal may add to its answer.
 */
public class Flexo {
}
