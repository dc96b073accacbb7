package eu.elnerex.mapi.core.api.request;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * A request for one of the terminal's online agent applications, with the lines it shows.
 */
@Getter
@Accessors(fluent = true)
@Builder
public class OnlineAgentRequest {

    private DisplayRequest displayRequest;
    private String applicationId;
}
