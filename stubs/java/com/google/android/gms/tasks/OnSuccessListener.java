// Small stand-in for Google Play services tasks (com.google.android.gms.tasks), written from the
// app's callers; only what they use is here.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
