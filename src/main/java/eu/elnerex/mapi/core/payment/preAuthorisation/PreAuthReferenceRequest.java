/*
 * An empty type with no fields or methods, so it carries no data.
 */
package eu.elnerex.mapi.core.payment.preAuthorisation;

public class PreAuthReferenceRequest {
}
