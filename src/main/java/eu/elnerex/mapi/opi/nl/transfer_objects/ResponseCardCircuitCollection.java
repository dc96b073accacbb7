/*
 * Maps the inline CardCircuit elements of an answer into a list of names, which stays null when
 * none are present.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import hidden.org.simpleframework.xml.ElementList;

import java.util.List;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * The card circuits that the terminal accepts.
 */
@Getter
@Accessors(fluent = true)
public class ResponseCardCircuitCollection {

    @ElementList(entry = "CardCircuit", inline = true, required = false)
    private List<String> cardCircuits;
}
