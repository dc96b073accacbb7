package eu.elnerex.mapi.opi.nl.state_machines.abortStateMachine;

/**
 * The abort that the NL service sends, on the ongoing flow's connection or on a new one.
 */
public class UnattendedAbortStateMachine extends AbortStateMachine {

    private UnattendedAbortStateMachine() {
    }

    public static class Builder extends AbortStateMachine.Builder<UnattendedAbortStateMachine, Builder> {

        public Builder() {
            super(new UnattendedAbortStateMachine());
        }
    }
}
