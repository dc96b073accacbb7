package eu.elnerex.mapi.opi.nl.transfer_objects;

/**
 * The terminal's overall status in an answer.
 */
public class OverallStatus {
}
