package eu.elnerex.mapi.core.terminal;

/**
 * How the point of sale reaches the terminal: directly on the network, or through a cloud
 * service that brings its own communication delegate.
 */
public enum TerminalAccessedBy {
    LOCAL,
    CLOUD
}
