/*
 * Has only the constant UNKNOWN, so a passwordLevel is that or null.
 */
package eu.elnerex.mapi.core.api;

public enum PasswordLevel {
    UNKNOWN
}
