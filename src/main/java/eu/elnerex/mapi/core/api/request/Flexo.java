package eu.elnerex.mapi.core.api.request;

import hidden.org.simpleframework.xml.Root;

/**
 * Flexo data that a terminal may add to its answer.
 */
@Root(name = "Flexo")
public class Flexo {
}
