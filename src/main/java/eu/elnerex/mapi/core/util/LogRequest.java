package eu.elnerex.mapi.core.util;

import lombok.Builder;
import lombok.ToString;

/**
 * One entry of the terminal action log.
 */
@Builder
@ToString
public class LogRequest {

    private String terminal_action_type;
    private String protocol;
    private LogStatus terminal_action_status;
    private String terminal_action_result;
    private LogType type;
}
