/*
 * A builder-made list of display lines, nested in OnlineAgentRequest. displayLines stays null
 * unless the builder sets it.
 */
package eu.elnerex.mapi.core.api.request;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Lines for the terminal's display.
 */
@Getter
@Accessors(fluent = true)
@Builder
public class DisplayRequest {

    private List<String> displayLines;
}
