package eu.elnerex.mapi.opi.core.shared_transfer_objects;

import hidden.org.simpleframework.xml.Root;

/**
 * Vendor data that an OPI message may carry.
 */
@Root(name = "PrivateData")
public class PrivateData {
}
