package eu.elnerex.mapi.opi.core;

/**
 * The OPI variant a terminal speaks.
 */
public enum OpiDialect {
    OPI_NL
}
