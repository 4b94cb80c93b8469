/*
 * Wraps Dexter permission checks so the caller gets one of two outcomes: a Runnable posted to the
 * main thread when access is granted, or a Callback holding the denied responses. Both the
 * multi-permission path and the single-permission path continue the request straight away instead
 * of showing a rationale. Denials reach the Callback as a list in both paths, so one Callback type
 * serves both.
 */
package com.evtevex.android.utils.permissions;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.Collections;
import java.util.List;

public class PermissionsRequester {

    /**
     * Every permission in the list must be granted for grantedAction to run. If any is denied,
     * only the denied responses go to the callback and grantedAction is not posted. Nothing is
     * requested until check() is called at the end of the chain.
     */
    public static void askPermissions(final Context context, List<String> permissions, final Callback callback, final Runnable grantedAction) {

        Dexter.withContext(context).withPermissions(permissions)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Continuing the token resumes the system prompt without showing an
                        // explanation first.
                        token.continuePermissionRequest();
                    }

                    @Override
                    public void onPermissionsChecked(final MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            // Posting to a main-looper Handler makes grantedAction run on the UI
                            // thread after this listener method has returned.
                            new Handler(Looper.getMainLooper()).post(grantedAction);
                        } else {
                            callback.onPermissionsDenied(report.getDeniedPermissionResponses());
                        }
                    }
                }).check();
    }

    /**
     * Overload for callers that only care about denial; with no action, a grant has no effect.
     */
    public static void askPermission(final Context context, String permission, final Callback callback) {
        askPermission(context, permission, callback, null);
    }

    public static void askPermission(final Context context, String permission, final Callback callback, final Runnable grantedAction) {

        Dexter.withContext(context).withPermission(permission)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        // The action is optional here, so a grant without one does nothing.
                        if (grantedAction != null) {
                            new Handler(Looper.getMainLooper()).post(grantedAction);
                        }
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        // Wrapped in a one-item list so the same Callback also serves the
                        // multi-permission path.
                        callback.onPermissionsDenied(Collections.singletonList(response));
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * Only denials come through here; grants are signalled by the posted Runnable instead.
     */
    public interface Callback {
        void onPermissionsDenied(List<PermissionDeniedResponse> permission);
    }
}
