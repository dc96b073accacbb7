package eu.elnerex.mapi.opi.nl.payment;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.delegate.ErrorDelegate;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.opi.nl.state_machines.OpiNlStateMachine;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Starts state machines on their connections and keeps the flow that an abort would end: its
 * connection, and whether an abort of it runs.
 */
@Accessors(fluent = true)
public class StateMachineManager {

    @Getter
    @Setter
    private volatile OngoingConnectionInformation ongoingConnectionInfo;

    @Getter
    private final AtomicBoolean abortActive = new AtomicBoolean();

    public Logger createLogger() {
        return Logger.getLogger(OpiNlStateMachine.class.getPackageName());
    }

    /**
     * Connects and starts the machine on the executor, without waiting there for the answer. A
     * terminal that can't be reached ends in TERMINAL_CONNECTION_LOST at the delegate; when the
     * machine ends, its connection is closed.
     */
    public void startStateMachine(ExecutorService executorService, OpiNlStateMachine<?> stateMachine,
            OpiConnectionManager socketManager, ErrorDelegate delegate) {
        socketManager.setStateMachineManager(this);
        executorService.execute(() -> {
            try {
                socketManager.connect();
            } catch (IOException exception) {
                MPALogging.log("The terminal can't be reached: " + exception);
                socketManager.close();
                delegate.reportError(MAPIError.TERMINAL_CONNECTION_LOST);
                return;
            }
            stateMachine.start(() -> {
                release(socketManager);
                socketManager.closeWhenIdle();
            });
        });
    }

    /**
     * Runs the machine on a connection that is open already; the connection stays with its own
     * flow, which closes it.
     */
    public void startStateMachineOnOpenConnection(OpiNlStateMachine<?> stateMachine, ExecutorService executorService,
            OpiConnectionManager socketManager, ErrorDelegate delegate) {
        executorService.execute(() -> stateMachine.start(() -> { }));
    }

    /**
     * An error delegate for the abort exchange: when that fails, the ongoing flow's connection is
     * closed and the flag cleared, so that another abort can be tried.
     */
    public ErrorDelegate cancelOngoingActionOnError(AtomicBoolean abortActive) {
        return error -> {
            abortActive.set(false);
            OngoingConnectionInformation ongoing = ongoingConnectionInfo;
            if (ongoing != null) {
                ongoing.getOpiConnectionManager().close();
            }
        };
    }

    /**
     * Lets go of the flow on this connection, where it is the ongoing one.
     */
    synchronized void release(OpiConnectionManager socketManager) {
        if (ongoingConnectionInfo != null && ongoingConnectionInfo.getOpiConnectionManager() == socketManager) {
            ongoingConnectionInfo = null;
            abortActive.set(false);
        }
    }
}
