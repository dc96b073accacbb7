/*
 * An empty type held in Result.displayResponse, with no data of its own.
 */
package eu.elnerex.mapi.core.api.response.result;

public class DisplayResponse {
}
