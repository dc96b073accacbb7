/*
 * Has only the constant UNKNOWN, so a passwordCheck is that or null.
 */
package eu.elnerex.mapi.core.api;

public enum PasswordCheck {
    UNKNOWN
}
