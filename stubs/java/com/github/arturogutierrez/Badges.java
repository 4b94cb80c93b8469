// Small stand-in for the Badges library (com.github.arturogutierrez), written from the app's
// callers; only what they use is here.
package com.github.arturogutierrez;

import android.content.Context;

/**
 * Launcher icon badges. No launcher badge support is built in here, so every call reports that
 * the device does not support badges.
 */
public class Badges {

    public static void setBadge(Context context, int count) throws BadgesNotSupportedException {
        // Always throws, unlike the library.
        throw new BadgesNotSupportedException("Launcher badges are not supported on this device (count " + count + " not shown)");
    }
}
