// Small stand-in for the Badges library (com.github.arturogutierrez), written from the app's
// callers; only what they use is here.
package com.github.arturogutierrez;

/**
 * Thrown when the launcher cannot show a badge; always carries a message.
 */
public class BadgesNotSupportedException extends Exception {

    public BadgesNotSupportedException(String message) {
        super(message);
    }
}
