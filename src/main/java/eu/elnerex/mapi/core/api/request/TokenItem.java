package eu.elnerex.mapi.core.api.request;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A token read from a card, such as a Mifare card's UID.
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@ToString
public class TokenItem {

    private final String uid;
}
