package eu.elnerex.mapi.core.api;

import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;

/**
 * The operations of an OPI-NL terminal: those of every terminal plus its menus.
 */
public interface OpiNLApi extends TerminalApi {

    void displayStartMenu(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate);

    void displaySubMenu(ExternalTerminal externalTerminal, TerminalDelegate terminalDelegate);
}
