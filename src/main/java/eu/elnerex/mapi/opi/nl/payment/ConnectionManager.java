package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.api.response.delegate.ErrorDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.core.OpiDialect;

import java.util.concurrent.ExecutorService;

/**
 * Gives each request a connection of its own to the terminal.
 */
public class ConnectionManager {

    /**
     * Which channels a connection opens: channel 0 to the terminal, and channel 1 on which the
     * terminal sends output for the point of sale's devices.
     */
    public enum ChannelSelector {
        CHANNEL_0_AND_1,
        CHANNEL_0_ONLY
    }

    public OpiConnectionManager getConnectionManager(ErrorDelegate delegate, ExternalTerminal terminal,
            ExecutorService executorService, OpiDialect dialect) {
        return getConnectionManager(delegate, terminal, executorService, dialect, ChannelSelector.CHANNEL_0_AND_1);
    }

    public OpiConnectionManager getConnectionManager(ErrorDelegate delegate, ExternalTerminal terminal,
            ExecutorService executorService, OpiDialect dialect, ChannelSelector channelSelector) {
        return new OpiConnectionManager(delegate, terminal, channelSelector);
    }
}
