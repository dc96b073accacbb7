/*
 * An empty type, a list of which Result holds as privateDataResponse.
 */
package eu.elnerex.mapi.core.api.response.result.privateData;

public class DefaultPrivateData {
}
