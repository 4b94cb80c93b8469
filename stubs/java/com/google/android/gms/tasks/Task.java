// Small stand-in for Google Play services tasks (com.google.android.gms.tasks), written from the
// app's callers; only what they use is here.
package com.google.android.gms.tasks;

/**
 * The result of an operation. The stand-in's tasks are complete when handed out, so listeners
 * run at once, on the thread that adds them.
 */
public class Task<TResult> {

    private final TResult mResult;

    private Task(TResult result) {
        mResult = result;
    }

    /**
     * A task that has completed successfully with the given result.
     */
    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result);
    }

    public boolean isSuccessful() {
        return true;
    }

    public TResult getResult() {
        return mResult;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        // Unlike the library, which posts listeners to the main thread.
        listener.onComplete(this);
        return this;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        listener.onSuccess(mResult);
        return this;
    }
}
