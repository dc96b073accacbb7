/*
 * Serves OPI NL terminal administration requests for two API interfaces, whose overloads funnel
 * into shared private helpers: status, menus, ticket reprint, repeat last message, reconciliation,
 * card detection, online agent, suspend, abort and payment recovery. Most requests follow the same
 * steps. They log an INITIATED terminal action, obtain an OpiConnectionManager from the static
 * ConnectionManager and build a communication delegate with a T2 timeout. They then assemble a
 * state machine for the request and start it through the static StateMachineManager on this
 * instance's executor. Results reach the caller only through the delegate it passed in. abort()
 * needs ongoing connection info held in the shared StateMachineManager, while
 * abortOnNewConnection() opens channel 0 on an executor of its own.
 */
package eu.elnerex.mapi.opi.nl.payment.administration;

import eu.elnerex.mapi.core.Callback;
import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.Workstation;
import eu.elnerex.mapi.core.api.OpiNLApi;
import eu.elnerex.mapi.core.api.request.CardDetectionRequest;
import eu.elnerex.mapi.core.api.request.DisplayRequest;
import eu.elnerex.mapi.core.api.request.OnlineAgentRequest;
import eu.elnerex.mapi.core.api.request.RecoverPaymentRequest;
import eu.elnerex.mapi.core.api.request.TerminalAdministrationRequest;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.payment.AudioOutput;
import eu.elnerex.mapi.core.payment.EReceiptRequest;
import eu.elnerex.mapi.core.payment.ErrorDelegateMulticaster;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.terminal.TerminalAccessedBy;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.core.util.LogRequest;
import eu.elnerex.mapi.core.util.LogStatus;
import eu.elnerex.mapi.core.util.LogType;
import eu.elnerex.mapi.core.virtual_socket.OpiCommunicationDelegate;
import eu.elnerex.mapi.opi.api.administration.OpiAdministrationApi;
import eu.elnerex.mapi.opi.api.administration.response.PaymentAdministrationDelegate;
import eu.elnerex.mapi.opi.core.OpiDialect;
import eu.elnerex.mapi.opi.core.token.TokenServiceDelegate;
import eu.elnerex.mapi.opi.nl.payment.ConnectionManager;
import eu.elnerex.mapi.opi.nl.payment.OngoingConnectionInformation;
import eu.elnerex.mapi.opi.nl.payment.OpiConnectionManager;
import eu.elnerex.mapi.opi.nl.payment.OpiPaymentAdministrationDelegate;
import eu.elnerex.mapi.opi.nl.payment.SameThreadExecutorService;
import eu.elnerex.mapi.opi.nl.payment.StateMachineManager;
import eu.elnerex.mapi.opi.nl.state_machines.CardCircuitStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.CardDetectionStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.OnlineAgentStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.PartialReconciliationWithClosureStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.ReadUIDStateMachine.ReadUIDStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.ReconciliationStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.RepeatLastMessageOpiNlStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.StartMenuStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.StatusStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.SubMenuStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.SuspendStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.TerminalAdministrationStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.TicketReprintOpiNlStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.abortStateMachine.AbortStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.abortStateMachine.UnattendedAbortStateMachine;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Both interfaces declare overloads that differ only in delegate type. Each overload forwards to
 * one private helper taking a TerminalDelegate or TokenDelegate, so the two interfaces share one
 * implementation of every flow.
 */
public class PaymentAdministrationService implements OpiNLApi, OpiAdministrationApi {
    /**
     * 150 * 1000 = 150000 ms, so 150 seconds. This is the T2 timeout given to
     * createOpiCommunicationDelegate for every non-abort flow that builds its own socket delegate.
     */
    private static final long DEFAULT_T2_TIMEOUT_IN_MILLISECONDS = 150 * 1000;
    private static final long MENU_ACCESS_T2_TIMEOUT_IN_MILLISECONDS = 150 * 1000;
    /**
     * 6 * 1000 = 6000 ms. Both abort paths use this much shorter timeout, so an unanswered abort
     * fails after 6 seconds rather than 150.
     */
    private static final long ABORT_T2_TIMEOUT = 6 * 1000;
    /**
     * Static, so every instance of this service shares it. It carries the ongoing connection info
     * and the abortActive flag that abort() inspects, and it creates the logger given to each
     * state machine.
     */
    private static final StateMachineManager stateMachineManager = new StateMachineManager();
    /**
     * Static and shared across instances. Every flow asks it for an OpiConnectionManager, passing
     * the delegate, terminal, executor and dialect; abortOnNewConnection also passes a channel
     * selector.
     */
    private static final ConnectionManager connectionManager = new ConnectionManager();
    /**
     * Filled lazily by instance() using the default constructor. The public constructors can still
     * create further instances, each with its own executor but sharing the two static managers.
     */
    private static PaymentAdministrationService instance;
    /**
     * Passed to getConnectionManager, to each OpiPaymentAdministrationDelegate and to
     * startStateMachine. All of this instance's flows therefore use the same executor, apart from
     * abortOnNewConnection, which shadows it.
     */
    private ExecutorService executorService;

    /**
     * Returns the same object on every call once it exists. The first call builds it with a
     * one-thread pool.
     */
    public static PaymentAdministrationService instance() {
        if (instance == null) {
            instance = new PaymentAdministrationService();
        }
        return instance;
    }

    /**
     * A fixed pool of one thread with an unbounded queue. Tasks submitted through this executor
     * therefore run one at a time, in submission order.
     */
    public PaymentAdministrationService() {
        executorService = Executors.newFixedThreadPool(1);
    }

    /**
     * When sameThreadExecution is true, SameThreadExecutorService replaces the worker pool.
     * Otherwise this behaves exactly like the no-argument constructor.
     */
    public PaymentAdministrationService(boolean sameThreadExecution) {
        if (sameThreadExecution) {
            executorService = new SameThreadExecutorService();
        } else {
            executorService = Executors.newFixedThreadPool(1);
        }
    }

    /**
     * status and getStatus both land in returnStatus. Because returnStatus takes a
     * TerminalDelegate, the PaymentAdministrationDelegate and OpiNlPaymentAdministrationDelegate
     * passed by the other overloads must be TerminalDelegate subtypes for this class to compile.
     */
    @Override
    public void status(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        returnStatus(terminal, terminalDelegate);
    }

    @Override
    public void getStatus(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        returnStatus(terminal, terminalDelegate);
    }

    @Override
    public void repeatLastMessage(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        returnLastMessage(terminal, terminalDelegate);
    }

    @Override
    public void reprintLastTicket(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        returnLastTicket(terminal, terminalDelegate);
    }

    @Override
    public void retrieveLastTicket(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        returnLastTicket(terminal, terminalDelegate);
    }

    /**
     * Uses the token path (returnCardUID) rather than an administration flow. The
     * TokenServiceDelegate overload below reaches the same helper, so that type must be a
     * TokenDelegate.
     */
    @Override
    public void readMifareUID(ExternalTerminal terminal, TokenDelegate tokenDelegate) {
        returnCardUID(terminal, tokenDelegate);
    }

    @Override
    public void status(ExternalTerminal terminal, PaymentAdministrationDelegate paymentAdministrationDelegate) {
        returnStatus(terminal, paymentAdministrationDelegate);
    }

    @Override
    public void readMifareUID(ExternalTerminal terminal, TokenServiceDelegate tokenServiceDelegate) {
        returnCardUID(terminal, tokenServiceDelegate);
    }

    @Override
    public void repeatLastMessage(ExternalTerminal terminal, PaymentAdministrationDelegate paymentAdministrationDelegate) {
        returnLastMessage(terminal, paymentAdministrationDelegate);
    }

    @Override
    public void reprintLastTicket(ExternalTerminal terminal, PaymentAdministrationDelegate paymentAdministrationDelegate) {
        returnLastTicket(terminal, paymentAdministrationDelegate);
    }

    /**
     * reprintTicket, reprintLastTicket and retrieveLastTicket all start the same last-ticket
     * reprint flow. None of them selects a particular ticket.
     */
    @Override
    public void reprintTicket(ExternalTerminal terminal, OpiNlPaymentAdministrationDelegate paymentAdministrationDelegate) {
        returnLastTicket(terminal, paymentAdministrationDelegate);
    }

    @Override
    public void repeatLastMessage(ExternalTerminal terminal, OpiNlPaymentAdministrationDelegate paymentAdministrationDelegate) {
        returnLastMessage(terminal, paymentAdministrationDelegate);
    }

    @Override
    public void status(ExternalTerminal terminal, OpiNlPaymentAdministrationDelegate paymentAdministrationDelegate) {
        returnStatus(terminal, paymentAdministrationDelegate);
    }

    @Override
    public void displayStartMenu(ExternalTerminal terminal, PaymentAdministrationDelegate paymentAdministrationDelegate) {
        returnDisplayStartMenu(terminal, paymentAdministrationDelegate);
    }

    @Override
    public void displayStartMenu(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        returnDisplayStartMenu(terminal, terminalDelegate);
    }

    @Override
    public void displaySubMenu(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        doDisplaySubMenu(terminal, terminalDelegate);
    }

    /**
     * The INITIATED event is logged here rather than in returnGetTransactionOverview. It is
     * written even when the request is then rejected for a missing shift number.
     */
    @Override
    public void transactionOverview(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("transaction overview")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        // A null shiftNumber stops the request before any connection is made. Only the Error
        // overload of onError is called here, unlike the connection-loss paths, which call both.
        if (terminal.shiftNumber() != null) {
            returnGetTransactionOverview(terminal, terminalDelegate);
        } else {
            terminalDelegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.SHIFTNUMBER_REQUIRED));
        }
    }

    /**
     * Full period closing is reconciliation with withClosure = true. Partial closing uses a
     * separate state machine, PartialReconciliationWithClosureStateMachine.
     */
    @Override
    public void periodClosing(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        returnPerformPeriodClosing(terminal, terminalDelegate);
    }

    @Override
    public void partialPeriodClosing(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        returnPerformPartialPeriodClosing(terminal, terminalDelegate);
    }

    /**
     * Wraps a bare request id in a RecoverPaymentRequest so that both overloads share the same
     * recovery path.
     */
    @Override
    public void recoverPayment(ExternalTerminal terminal, String paymentRequestId, TerminalDelegate terminalDelegate) {
        recoverPayment(terminal, RecoverPaymentRequest.builder()
                .paymentRequestId(paymentRequestId)
                .build(), terminalDelegate);
    }

    @Override
    public void recoverPayment(ExternalTerminal terminal, RecoverPaymentRequest recoverPaymentRequest, TerminalDelegate terminalDelegate) {
        doRecoverPayment(terminal, recoverPaymentRequest, terminalDelegate);
    }

    @Override
    public void cardCircuits(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        returnCardCircuits(terminal, terminalDelegate);
    }

    @Override
    public void retrieveOpenPreAuthorisations(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        returnListOfOpenPreAuthorisations(terminal, terminalDelegate);
    }

    @Override
    public void terminalAdministrationOperation(ExternalTerminal terminal, TerminalAdministrationRequest terminalAdministrationRequest, TerminalDelegate terminalDelegate) {
        doTerminalAdministrationOperation(terminal, terminalAdministrationRequest, terminalDelegate);
    }

    /**
     * There is no try/catch here, so an exception thrown while setting up the connection or state
     * machine reaches the caller rather than becoming TERMINAL_CONNECTION_LOST.
     */
    @Override
    public void cardDetection(ExternalTerminal terminal, CardDetectionRequest cardDetectionRequest, TerminalDelegate terminalDelegate) {
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("card detection")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        OpiConnectionManager socketManager = connectionManager.getConnectionManager(terminalDelegate, terminal, executorService, OpiDialect.OPI_NL);
        // The terminal's own communication delegate is used only when the terminal is accessed via
        // CLOUD and actually supplies one. In every other case a socket delegate with the 150 s
        // timeout is created. socketManager is obtained either way, because it is still needed for
        // startStateMachine.
        OpiCommunicationDelegate opiCommunicationDelegate = (TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy()) && terminal.communicationDelegate() != null)
                ? terminal.communicationDelegate()
                : socketManager.createOpiCommunicationDelegate(terminalDelegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS);
        // This is the only place in this service that records ongoing connection info. abort()
        // reads it to find the socket of the running flow, and refuses with NOT_A_FLOW_HAPPENING
        // when nothing was recorded.
        stateMachineManager.ongoingConnectionInfo(new OngoingConnectionInformation(socketManager));
        CardDetectionStateMachine stateMachine = new CardDetectionStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate<>(terminalDelegate, executorService))
                .opiCommunicationDelegate(opiCommunicationDelegate)
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(stateMachineManager.createLogger())
                .xmlMapper()
                .languageCode(terminal.languageCode())
                .cardDetectionRequest(cardDetectionRequest)
                .terminal(terminal)
                .build();
        stateMachineManager.startStateMachine(executorService, stateMachine, socketManager, terminalDelegate);
    }

    /**
     * Logged under the same action type as onlineAgent because it is an online agent flow. The
     * display request is wrapped in an OnlineAgentRequest addressed to the "UserInterface"
     * application.
     */
    @Override
    public void showDisplay(ExternalTerminal terminal, DisplayRequest displayRequest, TerminalDelegate terminalDelegate) {
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("terminal online agent")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        OpiConnectionManager socketManager = connectionManager.getConnectionManager(terminalDelegate, terminal, executorService, OpiDialect.OPI_NL);
        OpiCommunicationDelegate opiCommunicationDelegate = (TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy()) && terminal.communicationDelegate() != null)
                ? terminal.communicationDelegate()
                : socketManager.createOpiCommunicationDelegate(terminalDelegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS);
        OnlineAgentStateMachine stateMachine = new OnlineAgentStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate<>(terminalDelegate, executorService))
                .opiCommunicationDelegate(opiCommunicationDelegate)
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(stateMachineManager.createLogger())
                .onlineAgentRequest(OnlineAgentRequest.builder()
                        .displayRequest(displayRequest)
                        .applicationId("UserInterface")
                        .build())
                .xmlMapper()
                .languageCode(terminal.languageCode())
                .terminal(terminal)
                .build();
        stateMachineManager.startStateMachine(executorService, stateMachine, socketManager, terminalDelegate);
    }

    /**
     * Same setup as showDisplay, but the caller supplies the complete OnlineAgentRequest, so the
     * application id is whatever the caller set.
     */
    @Override
    public void onlineAgent(ExternalTerminal terminal, OnlineAgentRequest onlineAgentRequest, TerminalDelegate terminalDelegate) {
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("terminal online agent")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        OpiConnectionManager socketManager = connectionManager.getConnectionManager(terminalDelegate, terminal, executorService, OpiDialect.OPI_NL);
        OpiCommunicationDelegate opiCommunicationDelegate = (TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy()) && terminal.communicationDelegate() != null)
                ? terminal.communicationDelegate()
                : socketManager.createOpiCommunicationDelegate(terminalDelegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS);
        OnlineAgentStateMachine stateMachine = new OnlineAgentStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate<>(terminalDelegate, executorService))
                .opiCommunicationDelegate(opiCommunicationDelegate)
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(stateMachineManager.createLogger())
                .onlineAgentRequest(onlineAgentRequest)
                .xmlMapper()
                .languageCode(terminal.languageCode())
                .terminal(terminal)
                .build();
        stateMachineManager.startStateMachine(executorService, stateMachine, socketManager, terminalDelegate);
    }

    /**
     * Aborts the flow currently running on the stored connection by sending the abort over that
     * same open socket. It does not open a new connection.
     */
    @Override
    public void abort(boolean isSilent, ExternalTerminal terminal, TerminalDelegate delegate) {
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type((isSilent ? "silent " : "") + "abort")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        // The merchant-abort flag is set before any check, so it is set even when the abort is
        // then refused.
        ElkLogger.instance().setAbortByMerchant(true);
        // With no recorded connection there is nothing to abort. The error is sent through both
        // onError overloads, once as a MAPIError and once wrapped in an Error.
        if (stateMachineManager.ongoingConnectionInfo() == null) {
            delegate.onError(MAPIError.NOT_A_FLOW_HAPPENING);
            delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.NOT_A_FLOW_HAPPENING));
        } else if (!stateMachineManager.abortActive().compareAndSet(false, true)) {
            delegate.onError(MAPIError.SECONDARY_FLOW_ALREADY_HAPPENING);
            delegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.SECONDARY_FLOW_ALREADY_HAPPENING));
        } else {
            // Reuses the connection manager of the ongoing flow, so the abort travels on the
            // socket that flow already holds.
            OpiConnectionManager socketManager = stateMachineManager.ongoingConnectionInfo().getOpiConnectionManager();
            // Gives the connection manager a reference to the shared state machine manager before
            // the abort's delegate and machine are created.
            socketManager.setStateMachineManager(stateMachineManager);
            // Errors on the abort channel reach the handler built from abortActive and then the
            // caller's delegate, which so hears of them once the ongoing flow is released.
            ErrorDelegateMulticaster errorDelegate = new ErrorDelegateMulticaster(
                    stateMachineManager.cancelOngoingActionOnError(stateMachineManager.abortActive()), delegate);
            // This delegate reports to the multicaster rather than to the caller's delegate
            // directly, and uses the 6 s abort timeout.
            OpiCommunicationDelegate opiCommunicationDelegate = socketManager.createOpiCommunicationDelegate(errorDelegate, ABORT_T2_TIMEOUT);
            AbortStateMachine abortStateMachine = new UnattendedAbortStateMachine.Builder()
                    .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate<>(delegate, executorService))
                    .opiCommunicationDelegate(opiCommunicationDelegate)
                    .workstationId(Workstation.id(terminal.workstationId()))
                    .logger(stateMachineManager.createLogger())
                    .xmlMapper()
                    .silentAbort(isSilent)
                    .languageCode(terminal.languageCode())
                    .terminal(terminal)
                    .build();
            // Uses startStateMachineOnOpenConnection rather than startStateMachine, matching the
            // reuse of an already open socket.
            stateMachineManager.startStateMachineOnOpenConnection(abortStateMachine, executorService, socketManager, delegate);
        }
    }

    /**
     * Unlike abort(), this method checks neither the ongoing connection info nor abortActive. It
     * always builds and starts an abort on a fresh connection.
     */
    @Override
    public void abortOnNewConnection(boolean isSilent, ExternalTerminal terminal, TerminalDelegate delegate) {
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type((isSilent ? "silent " : "") + "abort")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        ElkLogger.instance().setAbortByMerchant(true);
        // Marks the abort as sent on a new connection in addition to the merchant-abort flag, so
        // the logger can tell the two abort paths apart.
        ElkLogger.instance().setAbortOnNewConnection(true);

        // A fresh one-thread executor that shadows the instance field. The abort therefore does
        // not queue behind work on this instance's shared executor; its thread ends once idle.
        ExecutorService executorService = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        // Restricts the new connection to channel 0. It also passes the local executor, not the
        // instance one.
        OpiConnectionManager socketManager = connectionManager.getConnectionManager(delegate, terminal, executorService, OpiDialect.OPI_NL, ConnectionManager.ChannelSelector.CHANNEL_0_ONLY);
        // The multicaster wraps only the caller's delegate, because there is no ongoing action
        // here to release on error.
        ErrorDelegateMulticaster errorDelegate = new ErrorDelegateMulticaster(delegate);

        OpiCommunicationDelegate opiCommunicationDelegate = socketManager.createOpiCommunicationDelegate(errorDelegate, ABORT_T2_TIMEOUT);

        AbortStateMachine abortStateMachine = new UnattendedAbortStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate<>(delegate, executorService))
                .opiCommunicationDelegate(opiCommunicationDelegate)
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(stateMachineManager.createLogger())
                .xmlMapper()
                .silentAbort(isSilent)
                .terminal(terminal)
                .build();
        // Started with the local executor, so this abort's tasks do not wait behind anything
        // queued on the instance executor.
        stateMachineManager.startStateMachine(executorService, abortStateMachine, socketManager, delegate);
    }

    /**
     * No CLOUD branch: suspend always talks through a socket delegate created by the connection
     * manager.
     */
    @Override
    public void suspend(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("suspend")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        // Any exception during setup is reported as TERMINAL_CONNECTION_LOST through both onError
        // overloads, instead of being thrown to the caller.
        try {
            OpiConnectionManager socketManager = connectionManager.getConnectionManager(terminalDelegate, terminal, executorService, OpiDialect.OPI_NL);
            SuspendStateMachine stateMachine = new SuspendStateMachine.Builder()
                    .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate<>(terminalDelegate, executorService))
                    .opiCommunicationDelegate(socketManager.createOpiCommunicationDelegate(terminalDelegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS))
                    .workstationId(Workstation.id(terminal.workstationId()))
                    .logger(stateMachineManager.createLogger())
                    .terminal(terminal)
                    .xmlMapper()
                    .build();
            stateMachineManager.startStateMachine(executorService, stateMachine, socketManager, terminalDelegate);
        } catch (Exception e) {
            MPALogging.log("Something went wrong during suspend request: " + e);
            terminalDelegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
            terminalDelegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.TERMINAL_CONNECTION_LOST));
        }
    }

    /**
     * Same shape as the other return* helpers: log INITIATED, run the do* helper, and turn any
     * synchronous exception into TERMINAL_CONNECTION_LOST. Errors raised later inside the running
     * state machine go through the delegate, not through this catch.
     */
    private void returnDisplayStartMenu(ExternalTerminal terminal, TerminalDelegate paymentDelegate) {
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("display start menu")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        try {
            doDisplayStartMenu(terminal, paymentDelegate);
        } catch (Exception e) {
            MPALogging.log("Something went wrong during get start menu: " + e);
            paymentDelegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
            paymentDelegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.TERMINAL_CONNECTION_LOST));
        }
    }

    /**
     * Shared by the three reprint entry points and by the second step of payment recovery, which
     * passes in its proxy delegate.
     */
    private void returnLastTicket(ExternalTerminal terminal, TerminalDelegate paymentDelegate) {
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("retrieve last ticket")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        try {
            doReprintTicket(terminal, paymentDelegate);
        } catch (Exception e) {
            MPALogging.log("Something went wrong during the reprint ticket: " + e);
            paymentDelegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
            paymentDelegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.TERMINAL_CONNECTION_LOST));
        }
    }

    /**
     * Also the first step of payment recovery. There the delegate is the proxy, so its success
     * result is captured for the request id comparison.
     */
    private void returnLastMessage(ExternalTerminal terminal, TerminalDelegate paymentDelegate) {
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("repeat last message")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        try {
            doRepeatLastMessage(terminal, paymentDelegate);
        } catch (Exception e) {
            MPALogging.log("Something went wrong during the reprint ticket: " + e);
            paymentDelegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
            paymentDelegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.TERMINAL_CONNECTION_LOST));
        }
    }

    /**
     * Passes false so that the status flow does not ask for the list of open pre-authorisations.
     */
    private void returnStatus(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("status")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        try {
            doGetStatus(terminal, terminalDelegate, false);
        } catch (Exception e) {
            MPALogging.log("Something went wrong during get status: " + e);
            terminalDelegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
            terminalDelegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.TERMINAL_CONNECTION_LOST));
        }
    }

    /**
     * Reuses the status state machine with the pre-authorisation flag set to true. Its catch
     * reports through the Error overload only, so a delegate relying on the MAPIError overload is
     * not told of a setup failure here.
     */
    private void returnListOfOpenPreAuthorisations(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("retrieve open preauthorisations")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        try {
            doGetStatus(terminal, terminalDelegate, true);
        } catch (Exception e) {
            MPALogging.log("Something went wrong during retrieve open preauthorisations: " + e);
            terminalDelegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.TERMINAL_CONNECTION_LOST));
        }
    }

    private void returnCardCircuits(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("card circuits")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        try {
            doGetCardCircuits(terminal, terminalDelegate);
        } catch (Exception e) {
            MPALogging.log("Something went wrong during get status: " + e);
            terminalDelegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
            terminalDelegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.TERMINAL_CONNECTION_LOST));
        }
    }

    /**
     * No logging here, because transactionOverview has already logged before its shift number
     * check. withClosure = false yields the overview without closing the period.
     */
    private void returnGetTransactionOverview(ExternalTerminal terminal, TerminalDelegate paymentDelegate) {
        try {
            doReconciliation(terminal, paymentDelegate, false);
        } catch (Exception e) {
            MPALogging.log("Something went wrong during retrieving the transaction overview: " + e);
            paymentDelegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
            paymentDelegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.TERMINAL_CONNECTION_LOST));
        }
    }

    /**
     * withClosure = true makes the same reconciliation machine also close the period.
     */
    private void returnPerformPeriodClosing(ExternalTerminal terminal, TerminalDelegate paymentDelegate) {
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("period closing")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        try {
            doReconciliation(terminal, paymentDelegate, true);
        } catch (Exception e) {
            MPALogging.log("Something went wrong during performing period closing: " + e);
            paymentDelegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
            paymentDelegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.TERMINAL_CONNECTION_LOST));
        }
    }

    private void returnPerformPartialPeriodClosing(ExternalTerminal terminal, TerminalDelegate paymentDelegate) {
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("partial period closing")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        try {
            doPartialReconciliationWithClosure(terminal, paymentDelegate);
        } catch (Exception e) {
            MPALogging.log("Something went wrong during performing period closing: " + e);
            paymentDelegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
            paymentDelegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.TERMINAL_CONNECTION_LOST));
        }
    }

    /**
     * Has no try/catch, so setup exceptions propagate to terminalAdministrationOperation's caller
     * rather than becoming TERMINAL_CONNECTION_LOST.
     */
    private void doTerminalAdministrationOperation(ExternalTerminal terminal, TerminalAdministrationRequest terminalAdministrationRequest, TerminalDelegate terminalDelegate) {
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("terminal administration")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        OpiConnectionManager socketManager = connectionManager.getConnectionManager(terminalDelegate, terminal, executorService, OpiDialect.OPI_NL);
        TerminalAdministrationStateMachine stateMachine = new TerminalAdministrationStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate<>(terminalDelegate, executorService))
                .opiCommunicationDelegate(socketManager.createOpiCommunicationDelegate(terminalDelegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS))
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(stateMachineManager.createLogger())
                .administrationRequest(terminalAdministrationRequest)
                .xmlMapper()
                .languageCode(terminal.languageCode())
                .terminal(terminal)
                .build();
        stateMachineManager.startStateMachine(executorService, stateMachine, socketManager, terminalDelegate);
    }

    /**
     * Called by returnDisplayStartMenu, which logs the request and turns exceptions into
     * TERMINAL_CONNECTION_LOST.
     */
    private void doDisplayStartMenu(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        OpiConnectionManager socketManager = connectionManager.getConnectionManager(terminalDelegate, terminal, executorService, OpiDialect.OPI_NL);
        StartMenuStateMachine stateMachine = new StartMenuStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate<>(terminalDelegate, executorService))
                .opiCommunicationDelegate(socketManager.createOpiCommunicationDelegate(terminalDelegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS))
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(stateMachineManager.createLogger())
                .xmlMapper().languageCode(terminal.languageCode())
                .terminal(terminal)
                .build();
        stateMachineManager.startStateMachine(executorService, stateMachine, socketManager, terminalDelegate);
    }

    /**
     * requestListOfOpenPreAuthorisations is the only difference between the status and open
     * pre-authorisation requests. It is handed straight to the builder.
     */
    private void doGetStatus(ExternalTerminal terminal, TerminalDelegate terminalDelegate, boolean requestListOfOpenPreAuthorisations) {
        OpiConnectionManager socketManager = connectionManager.getConnectionManager(terminalDelegate, terminal, executorService, OpiDialect.OPI_NL);
        StatusStateMachine stateMachine = new StatusStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate<>(terminalDelegate, executorService))
                .opiCommunicationDelegate(socketManager.createOpiCommunicationDelegate(terminalDelegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS))
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(stateMachineManager.createLogger())
                .requestListOfOpenPreAuthorisations(requestListOfOpenPreAuthorisations)
                .terminal(terminal)
                .xmlMapper()
                .build();
        stateMachineManager.startStateMachine(executorService, stateMachine, socketManager, terminalDelegate);
    }

    /**
     * Any non-null terminal communication delegate is used regardless of access mode, unlike the
     * CLOUD-only check in cardDetection. The socket manager is still passed to the builder and to
     * startStateMachine.
     */
    private void doReprintTicket(ExternalTerminal terminal, TerminalDelegate paymentDelegate) {
        OpiConnectionManager socketManager = connectionManager.getConnectionManager(paymentDelegate, terminal, executorService, OpiDialect.OPI_NL);
        OpiCommunicationDelegate opiCommunicationDelegate = (terminal.communicationDelegate() != null)
                ? terminal.communicationDelegate()
                : socketManager.createOpiCommunicationDelegate(paymentDelegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS);
        TicketReprintOpiNlStateMachine stateMachine = new TicketReprintOpiNlStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate<>(paymentDelegate, executorService))
                .opiCommunicationDelegate(opiCommunicationDelegate)
                .socketManager(socketManager)
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(stateMachineManager.createLogger())
                .terminal(terminal)
                .xmlMapper()
                .build();
        stateMachineManager.startStateMachine(executorService, stateMachine, socketManager, paymentDelegate);
    }

    /**
     * Uses the same delegate choice as doReprintTicket, and also hands the socket manager to the
     * state machine builder.
     */
    private void doRepeatLastMessage(ExternalTerminal terminal, TerminalDelegate paymentDelegate) {
        OpiConnectionManager socketManager = connectionManager.getConnectionManager(paymentDelegate, terminal, executorService, OpiDialect.OPI_NL);
        OpiCommunicationDelegate opiCommunicationDelegate = (terminal.communicationDelegate() != null)
                ? terminal.communicationDelegate()
                : socketManager.createOpiCommunicationDelegate(paymentDelegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS);
        RepeatLastMessageOpiNlStateMachine stateMachine = new RepeatLastMessageOpiNlStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate<>(paymentDelegate, executorService))
                .opiCommunicationDelegate(opiCommunicationDelegate)
                .socketManager(socketManager)
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(stateMachineManager.createLogger())
                .terminal(terminal)
                .xmlMapper()
                .build();
        stateMachineManager.startStateMachine(executorService, stateMachine, socketManager, paymentDelegate);
    }

    /**
     * Synchronous exceptions go to the TokenDelegate as TERMINAL_CONNECTION_LOST through both of
     * its onError overloads.
     */
    private void returnCardUID(ExternalTerminal terminal, TokenDelegate tokenDelegate) {
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("read mifare uid")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        try {
            doReadCardUID(terminal, tokenDelegate);
        } catch (Exception e) {
            MPALogging.log("Something went wrong during the reprint ticket: " + e);
            tokenDelegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
            tokenDelegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.TERMINAL_CONNECTION_LOST));
        }
    }

    /**
     * The token delegate goes straight into initialiseAsTokenFlow without an
     * OpiPaymentAdministrationDelegate wrapper, unlike the administration flows. Its socket
     * delegate also reports to the token delegate.
     */
    private void doReadCardUID(ExternalTerminal terminal, TokenDelegate tokenDelegate) {
        OpiConnectionManager socketManager = connectionManager.getConnectionManager(tokenDelegate, terminal, executorService, OpiDialect.OPI_NL);
        ReadUIDStateMachine stateMachine = new ReadUIDStateMachine.Builder()
                .initialiseAsTokenFlow(tokenDelegate)
                .opiCommunicationDelegate(socketManager.createOpiCommunicationDelegate(tokenDelegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS))
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(stateMachineManager.createLogger())
                .xmlMapper()
                .languageCode(terminal.languageCode())
                .terminal(terminal)
                .build();
        stateMachineManager.startStateMachine(executorService, stateMachine, socketManager, tokenDelegate);
    }

    /**
     * Public, unlike the other helpers. A synchronous exception becomes TERMINAL_CONNECTION_LOST
     * through both onError overloads.
     */
    public void doDisplaySubMenu(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("display sub menu")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        try {
            returnDisplaySubMenu(terminal, terminalDelegate);
        } catch (Exception e) {
            MPALogging.log("Something went wrong during show sub menu: " + e);
            terminalDelegate.onError(MAPIError.TERMINAL_CONNECTION_LOST);
            terminalDelegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.TERMINAL_CONNECTION_LOST));
        }
    }

    /**
     * Does the work for doDisplaySubMenu. Like the start menu, it always uses a socket delegate
     * with the 150 s timeout.
     */
    private void returnDisplaySubMenu(ExternalTerminal terminal, TerminalDelegate paymentDelegate) {
        OpiConnectionManager socketManager = connectionManager.getConnectionManager(paymentDelegate, terminal, executorService, OpiDialect.OPI_NL);
        SubMenuStateMachine stateMachine = new SubMenuStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate<>(paymentDelegate, executorService))
                .opiCommunicationDelegate(socketManager.createOpiCommunicationDelegate(paymentDelegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS))
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(stateMachineManager.createLogger())
                .terminal(terminal)
                .languageCode(terminal.languageCode())
                .xmlMapper()
                .build();
        stateMachineManager.startStateMachine(executorService, stateMachine, socketManager, paymentDelegate);
    }

    /**
     * The shift number comes from the terminal. transactionOverview checks it for null, but
     * periodClosing does not, so a period closing may build this machine with a null shift number.
     */
    private void doReconciliation(ExternalTerminal terminal, TerminalDelegate paymentDelegate, boolean withClosure) {
        OpiConnectionManager socketManager = connectionManager.getConnectionManager(paymentDelegate, terminal, executorService, OpiDialect.OPI_NL);
        ReconciliationStateMachine stateMachine = new ReconciliationStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate<>(paymentDelegate, executorService))
                .opiCommunicationDelegate(socketManager.createOpiCommunicationDelegate(paymentDelegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS))
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(stateMachineManager.createLogger())
                .xmlMapper()
                .withClosure(withClosure)
                .shiftNumber(terminal.shiftNumber())
                .terminal(terminal)
                .build();
        stateMachineManager.startStateMachine(executorService, stateMachine, socketManager, paymentDelegate);
    }

    /**
     * Takes the terminal's own communication delegate only for CLOUD terminals that supply one;
     * otherwise it uses a socket delegate. The shift number is passed without any null check.
     */
    private void doPartialReconciliationWithClosure(ExternalTerminal terminal, TerminalDelegate paymentDelegate) {
        OpiConnectionManager socketManager = connectionManager.getConnectionManager(paymentDelegate, terminal, executorService, OpiDialect.OPI_NL);
        OpiCommunicationDelegate opiCommunicationDelegate = (TerminalAccessedBy.CLOUD.equals(terminal.terminalAccessedBy()) && terminal.communicationDelegate() != null)
                ? terminal.communicationDelegate()
                : socketManager.createOpiCommunicationDelegate(paymentDelegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS);
        PartialReconciliationWithClosureStateMachine stateMachine = new PartialReconciliationWithClosureStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate<>(paymentDelegate, executorService))
                .opiCommunicationDelegate(opiCommunicationDelegate)
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(stateMachineManager.createLogger())
                .xmlMapper()
                .shiftNumber(terminal.shiftNumber())
                .terminal(terminal)
                .build();
        stateMachineManager.startStateMachine(executorService, stateMachine, socketManager, paymentDelegate);
    }

    /**
     * Payment recovery is two flows chained through a proxy delegate: repeat last message, then,
     * if the request ids match, a reprint of the last ticket.
     */
    private void doRecoverPayment(ExternalTerminal terminal, RecoverPaymentRequest recoverPaymentRequest, TerminalDelegate terminalDelegate) {
        ElkLogger.instance().log(LogRequest.builder()
                .terminal_action_type("recover payment")
                .protocol(terminal.terminalType().toString())
                .terminal_action_status(LogStatus.INITIATED)
                .type(LogType.TERMINAL_ACTION)
                .build());
        // Each recovery gets a proxy of its own, and its second step runs through that proxy.
        returnLastMessage(terminal, proxyTerminalDelegate(terminal, recoverPaymentRequest, terminalDelegate));
    }

    /**
     * Card circuits run their own state machine with a socket delegate and the default timeout. No
     * request data beyond the terminal is given.
     */
    private void doGetCardCircuits(ExternalTerminal terminal, TerminalDelegate terminalDelegate) {
        OpiConnectionManager socketManager = connectionManager.getConnectionManager(terminalDelegate, terminal, executorService, OpiDialect.OPI_NL);
        CardCircuitStateMachine stateMachine = new CardCircuitStateMachine.Builder()
                .initialiseAsAdministrationFlow(new OpiPaymentAdministrationDelegate<>(terminalDelegate, executorService))
                .opiCommunicationDelegate(socketManager.createOpiCommunicationDelegate(terminalDelegate, DEFAULT_T2_TIMEOUT_IN_MILLISECONDS))
                .workstationId(Workstation.id(terminal.workstationId()))
                .logger(stateMachineManager.createLogger())
                .terminal(terminal)
                .xmlMapper()
                .build();
        stateMachineManager.startStateMachine(executorService, stateMachine, socketManager, terminalDelegate);
    }

    // Keeps the first (repeat last message) result; if its request id matches, the last ticket is fetched
    // through the same proxy and the stored result is reported when that second flow finishes.
    TerminalDelegate proxyTerminalDelegate(ExternalTerminal terminal, RecoverPaymentRequest recoverPaymentRequest, TerminalDelegate terminalDelegate) {
        // A one-element array gives the anonymous class a mutable slot, since a captured local
        // must be effectively final. Null means the repeat-last-message result has not arrived
        // yet. Once filled, it is never cleared, so any later success is treated as the end of the
        // reprint.
        final PaymentAdministrationResult[] paymentAdministrationResult = new PaymentAdministrationResult[1];
        return new TerminalDelegate() {
            @Override
            public void onPaymentAdministrationSuccess(PaymentAdministrationResult result) {
                // The first success is always the repeat-last-message result, because the reprint
                // is started only from inside this branch.
                if (paymentAdministrationResult[0] == null) {
                    paymentAdministrationResult[0] = result;
                    // A last message that is no payment, or has no requestId, counts as a
                    // mismatch.
                    if (areRequestIdsEqual(result, recoverPaymentRequest.paymentRequestId())) {
                        // Inside the TimerTask, this would mean the task itself, so the proxy is
                        // captured first so that the reprint reports back to it.
                        TerminalDelegate proxy = this;
                        // Each matched recovery creates its own java.util.Timer, whose background
                        // thread runs returnLastTicket 2000 ms (2 s) later. For example, a
                        // requested id "R1" and a last payment with requestId "R1" schedule the
                        // reprint. A last payment with "R2" falls through to REQUEST_ID_NOT_EQUAL.
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                returnLastTicket(terminal, proxy);
                            }
                        }, 2000);
                    } else {
                        // On a mismatch no reprint is started, and the caller gets only an Error.
                        // The stored result is still kept in the slot.
                        ElkLogger.instance().log(LogRequest.builder()
                                .terminal_action_type("recover payment")
                                .protocol(terminal.terminalType().toString())
                                .terminal_action_result(MAPIError.REQUEST_ID_NOT_EQUAL.toString())
                                .terminal_action_status(LogStatus.COMPLETED)
                                .type(LogType.TERMINAL_ACTION)
                                .build());
                        terminalDelegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.REQUEST_ID_NOT_EQUAL));
                    }
                } else {
                    // This success comes from the reprint flow. The log records the reprint's
                    // state, but the caller receives the stored repeat-last-message result, which
                    // is what identifies the recovered payment.
                    ElkLogger.instance().log(LogRequest.builder()
                            .terminal_action_type("recover payment")
                            .protocol(terminal.terminalType().toString())
                            .terminal_action_result(result.state().toString())
                            .terminal_action_status(LogStatus.COMPLETED)
                            .type(LogType.TERMINAL_ACTION)
                            .build());
                    terminalDelegate.onPaymentAdministrationSuccess(paymentAdministrationResult[0]);
                }
            }

            @Override
            public void onError(eu.elnerex.mapi.core.api.response.result.Error error) {
                // Every error is logged as a completed recovery. A null error result is logged as
                // FAILURE.
                ElkLogger.instance().log(LogRequest.builder()
                        .terminal_action_type("recover payment")
                        .protocol(terminal.terminalType().toString())
                        .terminal_action_result((error.result() != null) ? error.result().state().toString() : ResultState.FAILURE.toString())
                        .terminal_action_status(LogStatus.COMPLETED)
                        .type(LogType.TERMINAL_ACTION)
                        .build());
                // A filled slot means the error came after the matched last message, normally from
                // the reprint.
                if (paymentAdministrationResult[0] != null) {
                    if (error.result() instanceof PaymentAdministrationResult) {
                        // A reprint that fails with state FAILURE still completes the recovery as
                        // a success carrying the stored result, because the payment itself was
                        // already matched.
                        if (ResultState.FAILURE.equals(error.result().state())) {
                            terminalDelegate.onPaymentAdministrationSuccess(paymentAdministrationResult[0]);
                        } else {
                            ((PaymentAdministrationResult) error.result()).result(paymentAdministrationResult[0]);
                            terminalDelegate.onError(error);
                        }
                    } else if (error.result() == null) {
                        // A result-less error is given a FAILURE result that wraps the stored
                        // payment result, so the caller gets the same shape as in the case above.
                        PaymentAdministrationResult failureResult = PaymentAdministrationResult.failure(ResultState.FAILURE);
                        failureResult.result(paymentAdministrationResult[0]);
                        error.result(failureResult);
                        terminalDelegate.onError(error);
                    } else {
                        // A result of another type is forwarded unchanged, without the stored
                        // payment attached.
                        terminalDelegate.onError(error);
                    }
                } else {
                    // An error during the first step means nothing was captured, so it is passed
                    // on as is.
                    terminalDelegate.onError(error);
                }
            }

            // The receipt, journal, audio and signature or identification callbacks are passed
            // straight to the caller's delegate. Prints raised by either step of the recovery
            // therefore reach it unchanged.
            @Override
            public void printCustomerReceiptAndSignature(PaymentReceipt paymentReceipt) {
                terminalDelegate.printCustomerReceiptAndSignature(paymentReceipt);
            }

            @Override
            public void printMerchantReceiptAndSignature(PaymentReceipt paymentReceipt) {
                terminalDelegate.printMerchantReceiptAndSignature(paymentReceipt);
            }

            @Override
            public void printDccOffer(PaymentReceipt paymentReceipt) {
                terminalDelegate.printDccOffer(paymentReceipt);
            }

            @Override
            public void printJournalReceipt(PaymentReceipt paymentReceipt) {
                terminalDelegate.printJournalReceipt(paymentReceipt);
            }

            @Override
           public void storeEJournal(String journal) {
                terminalDelegate.storeEJournal(journal);
           }

            @Override
            public void eReceipt(EReceiptRequest eReceiptRequest) {
                terminalDelegate.eReceipt(eReceiptRequest);
            }

            @Override
            public void playAudioOutput(AudioOutput audioOutput) {
                terminalDelegate.playAudioOutput(audioOutput);
            }

            @Override
            public void askCustomerIdentification(Callback callback) {
                terminalDelegate.askCustomerIdentification(callback);
            }

            @Override
            public void askCustomerSignature(Callback callback) {
                terminalDelegate.askCustomerSignature(callback);
            }

            @Override
            public void askMerchantSignature(Callback callback) {
                terminalDelegate.askMerchantSignature(callback);
            }
        };
    }

    /**
     * Compares the requestId of the wrapped PaymentResult with the requested id. A result that is
     * not a PaymentResult, or has no requestId, compares as unequal, as does a null paymentRequestId.
     */
    boolean areRequestIdsEqual(PaymentAdministrationResult result, String paymentRequestId) {
        // The pattern match binds paymentResult only for a PaymentResult. The && chain keeps
        // requestId() from being read on any other type, and the null check keeps equals from
        // running on a null requestId.
        return result.result() instanceof PaymentResult paymentResult
                && paymentResult.requestId() != null && paymentResult.requestId().equals(paymentRequestId);
    }
}
