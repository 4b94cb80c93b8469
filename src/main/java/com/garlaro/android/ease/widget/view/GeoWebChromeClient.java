package com.garlaro.android.ease.widget.view;

import android.Manifest;
import android.content.Context;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.evtevex.android.utils.permissions.PermissionsRequester;
import com.karumi.dexter.listener.PermissionDeniedResponse;

import java.util.List;

/**
 * Answers a page's geolocation request with the app's own location permission, asking the user
 * for it when needed. The answer is not retained, so the page asks again next time.
 */
public class GeoWebChromeClient extends WebChromeClient {

    /**
     * Context of the WebView this client serves, taken from its first progress report: the
     * geolocation callback itself carries no view.
     */
    private Context mContext;

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // This is overwritten on every report, so the most recent WebView's context is the one
        // used.
        mContext = view.getContext();
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        // No page has reported progress yet, so there is nothing to ask with: the request is refused.
        if (mContext == null) {
            // The third argument false keeps the WebView from remembering the answer for this
            // origin.
            callback.invoke(origin, false, false);
            return;
        }

        // Each branch below invokes the callback once, so the page always receives an answer to
        // its request.
        PermissionsRequester.askPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION, new PermissionsRequester.Callback() {
            @Override
            public void onPermissionsDenied(List<PermissionDeniedResponse> permission) {
                callback.invoke(origin, false, false);
            }
        }, new Runnable() {
            @Override
            public void run() {
                // This allows the request but does not retain the answer, so the next request asks
                // again.
                callback.invoke(origin, true, false);
            }
        });
    }
}
