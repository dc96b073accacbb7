package eu.elnerex.mapi.opi.nl.payment;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The connection of the flow that an abort would end.
 */
@Getter
@AllArgsConstructor
public class OngoingConnectionInformation {

    private final OpiConnectionManager opiConnectionManager;
}
