// Small stand-in for the material-dialogs library (com.afollestad.materialdialogs), written from
// the app's callers; only what they use is here.
package com.afollestad.materialdialogs;

/**
 * The dialog button that was pressed.
 */
public enum DialogAction {
    POSITIVE,
    NEUTRAL,
    NEGATIVE
}
