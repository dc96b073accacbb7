package eu.elnerex.mapi.opi.core.shared_transfer_objects;

/**
 * Vendor data that an OPI message may carry.
 */
public class PrivateData {
}
