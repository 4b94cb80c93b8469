/*
 * Reads three link extras from an intent, removes them, and acts on the first that is non-null. An
 * https or http value is prefixed with its own key string when needed and opened in a browser
 * after a short delay. A deep-link value is set as the data of the activity's current intent. One
 * shared instance is made lazily.
 */
package com.evtevex.android.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.evtevex.android.R;

public class DeepLinkHandler {

    /**
     * These are string resource ids; the resolved strings serve both as extra keys and as URL
     * prefixes.
     */
    public static final int KEY_HTTPS = R.string.INSIDER_HTTPS_LINKS_DEEP_LINK_KEY;
    public static final int KEY_HTTP = R.string.INSIDER_HTTP_LINKS_DEEP_LINK_KEY;
    public static final int KEY_DEEP_LINK = R.string.INSIDER_DEEP_LINK_KEY;

    private static DeepLinkHandler instance;

    private DeepLinkHandler() {
    }

    /**
     * Creates the instance on first call, without locking.
     */
    public static DeepLinkHandler getInstance() {
        if (instance == null) {
            instance = new DeepLinkHandler();
        }
        return instance;
    }

    /**
     * Each extra is removed once read, so a later call with the same intent finds nothing to
     * handle.
     */
    public void handleIntent(Activity activity, Intent intent) {
        if (intent != null) {
            String keyHttps = activity.getString(KEY_HTTPS);
            Object valueHttps = intent.getStringExtra(keyHttps);
            intent.removeExtra(keyHttps);

            String keyHttp = activity.getString(KEY_HTTP);
            Object valueHttp = intent.getStringExtra(keyHttp);
            intent.removeExtra(keyHttp);

            String keyDeepLink = activity.getString(KEY_DEEP_LINK);
            Object valueDeepLink = intent.getStringExtra(keyDeepLink);
            intent.removeExtra(keyDeepLink);

            handle(activity, keyHttps, valueHttps, keyHttp, valueHttp, keyDeepLink, valueDeepLink);
        }
    }

    private void handle(Activity activity, String keyHttps, Object valueHttps, String keyHttp, Object valueHttp,
                        String keyDeepLink, Object valueDeepLink) {
        // Priority is https, then http, then deep link; a non-null empty https value still stops
        // the chain, so nothing happens.
        if (valueHttps != null) {
            String strValue = valueHttps.toString();
            if (strValue.length() > 0) {
                // The key is prepended unless already present: with key K and value V the link
                // becomes K followed by V.
                if (!strValue.startsWith(keyHttps)) {
                    strValue = keyHttps + strValue;
                }
                openBrowser(activity, strValue);
            }
        } else if (valueHttp != null) {
            String strValue = valueHttp.toString();
            if (strValue.length() > 0) {
                if (!strValue.startsWith(keyHttp)) {
                    strValue = keyHttp + strValue;
                }
                openBrowser(activity, strValue);
            }
        } else if (valueDeepLink != null) {
            String strValue = valueDeepLink.toString();
            if (strValue.length() > 0) {
                if (!strValue.startsWith(keyDeepLink)) {
                    strValue = "http://" + strValue;
                }
                // Sets the data of activity.getIntent(), which need not be the intent passed to
                // handleIntent.
                activity.getIntent().setData(Uri.parse(strValue));
            }
        }
    }

    private void openBrowser(final Activity activity, final String link) {
        // new Handler() binds to the calling thread's Looper and throws if that thread has none;
        // the browser opens 200 ms later.
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                activity.startActivity(browserIntent);
            }
        }, 200);
    }
}
