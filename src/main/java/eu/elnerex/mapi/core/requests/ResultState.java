package eu.elnerex.mapi.core.requests;

/**
 * The outcome of a request, from the OverallResult that the terminal answers.
 */
public enum ResultState {
    SUCCESS("Success"),
    FAILURE("Failure"),
    ABORTED("Aborted"),
    UNKNOWN("Unknown");

    private final String value;

    ResultState(String value) {
        this.value = value;
    }

    /**
     * The state for an OverallResult; null or an unknown value gives UNKNOWN.
     */
    public static ResultState from(String value) {
        for (ResultState state : values()) {
            if (state.value.equals(value)) {
                return state;
            }
        }
        return UNKNOWN;
    }
}
