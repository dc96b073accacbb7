package eu.elnerex.mapi.core.terminal;

/**
 * Which sales a terminal shows.
 */
public enum SalesType {
}
