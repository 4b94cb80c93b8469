/*
 * Defines the error kinds a request can end with, each as a shared singleton that turns an Android
 * Context into a dialog title and message from string resources, plus flags telling callers
 * whether the error marks an invalid session and whether a description can be shown.
 * ErrorResponseRunnable delivers one such error for a request: it finishes the request, finds the
 * listener from the ImageRequest or from the APIRequest's connector, and either calls onError at
 * once or hands the error to the RequestSender to postpone. Because every declared instance is
 * static, the close-activity action and the timeout instance's alternative-message flag are state
 * shared by all callers until changed again.
 */
package com.garlaro.android.ease.net.apiclient;

import android.content.Context;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.DisplayableReader;
import com.garlaro.android.ease.net.APIRequest;
import com.garlaro.android.ease.net.ImageRequest;
import com.garlaro.android.ease.net.Request;
import com.garlaro.android.ease.net.RequestSender;
import com.garlaro.android.ease.widget.dialog.ErrorDialogAlpha;

import pl.mobiparking.R;

public abstract class ErrorResponse {

    /**
     * Action handed to the error dialog when it closes; null until setCloseActivityAction is
     * called, and since the constants below are singletons, a value set on one of them stays for
     * every later use of that constant.
     */
    private ErrorDialogAlpha.CloseActivityAction mCloseActivityAction;
    
    /**
     * Unlike most constants below, both payment constants call getString on the context without a
     * null check, so a null context throws NullPointerException instead of giving null.
     */
    public static final ErrorResponse CONFIRM_PAY_COMMUNICATION_ERROR = new ErrorResponse() {
        
        @Override
        public String generateErrorTitle(Context context) {
            return context.getString(R.string.error_title_payment_communication);
        }

        @Override
        public String generateErrorMessage(Context context) {
            return context.getString(R.string.error_message_payment_communication);
        }

        @Override
        public boolean isInvalidSessionError() {
            return false;
        }

        @Override
        public boolean canGenerateDescription() {
            return true;
        }

        @Override
        public void showAlternativeErrorMessage(boolean show) {}
    };

    public static final ErrorResponse CONFIRM_PAY_FAILURE = new ErrorResponse() {
        
        @Override
        public String generateErrorTitle(Context context) {
            return context.getString(R.string.error_title_payment_failure);
        }

        @Override
        public String generateErrorMessage(Context context) {
            return context.getString(R.string.error_message_payment_failure);
        }

        @Override
        public boolean isInvalidSessionError() {
            return false;
        }

        @Override
        public boolean canGenerateDescription() {
            return true;
        }

        @Override
        public void showAlternativeErrorMessage(boolean show) {}
    };

    /**
     * A null context gives a null title and message rather than an exception, so a caller passing
     * null receives null text.
     */
    public static final ErrorResponse SERVER_ERROR = new ErrorResponse() {

        @Override
        public String generateErrorTitle(Context context) {
            if (context != null) {
                return context.getResources().getString(R.string.error_default_title);
            }
            else
                return null;
        }

        @Override
        public String generateErrorMessage(Context context) {
            if (context != null) {
                return context.getResources().getString(R.string.error_system_msg);
            }
            else
                return null;
        }

        @Override
        public boolean isInvalidSessionError() {
            return false;
        }

        // Only delegates to the base getter, so the result is whatever setCloseActivityAction last
        // stored on this constant.
        @Override
        public ErrorDialogAlpha.CloseActivityAction getCloseActivityAction() {
            return super.getCloseActivityAction();
        }

        @Override
        public boolean canGenerateDescription() {
            return true;
        }

        @Override
        public void showAlternativeErrorMessage(boolean show) {}
    };

    public static final ErrorResponse COMMUNICATION_ERROR = new ErrorResponse() {

        @Override
        public String generateErrorTitle(Context context) {
            if (context != null) {
                return context.getResources().getString(R.string.error_default_title);
            }
            else
                return null;
        }

        @Override
        public String generateErrorMessage(Context context) {
            if (context != null) {
                return context.getResources().getString(R.string.error_communication_msg);
            }
            else
                return null;
        }

        @Override
        public boolean isInvalidSessionError() {
            return false;
        }

        @Override
        public ErrorDialogAlpha.CloseActivityAction getCloseActivityAction() {
            return super.getCloseActivityAction();
        }

        @Override
        public boolean canGenerateDescription() {
            return true;
        }

        @Override
        public void showAlternativeErrorMessage(boolean show) {}
    };

    /**
     * Has no getCloseActivityAction override; it inherits the same base getter that the delegating
     * overrides elsewhere reach.
     */
    public static final ErrorResponse GEO_LOCATION_ERROR = new ErrorResponse() {

        @Override
        public String generateErrorTitle(Context context) {
            if (context != null) {
                return context.getResources().getString(R.string.error_default_title);
            }
            else
                return null;
        }

        @Override
        public String generateErrorMessage(Context context) {
            if (context != null) {
                return context.getResources().getString(R.string.error_geo_location_msg);
            }
            return null;
        }

        @Override
        public boolean isInvalidSessionError() {
            return false;
        }
        
        @Override
        public boolean canGenerateDescription() {
            return true;
        }

        @Override
        public void showAlternativeErrorMessage(boolean show) {}
    };

    /**
     * The only constant that keeps its own state: showAlternativeErrorMessage switches which
     * message text generateErrorMessage returns, while the title stays the warning title.
     */
    public static final ErrorResponse COMMUNICATION_TIMEOUT_ERROR = new ErrorResponse() {
        
        // Defaults to false, so the communication message is used until
        // showAlternativeErrorMessage(true) is called; being a field of a singleton, the choice
        // persists for later callers until reset.
        private boolean mShowAlternativeErrorMessage;

        @Override
        public String generateErrorTitle(Context context) {
            if (context != null) {
                return context.getResources().getString(R.string.error_warning_title);
            }
            else
                return null;
        }

        @Override
        public String generateErrorMessage(Context context) {
            if (context != null) {
                // For example, after showAlternativeErrorMessage(true) the timeout alternative
                // text is returned, and after showAlternativeErrorMessage(false) the same text as
                // COMMUNICATION_ERROR's message.
                if (mShowAlternativeErrorMessage) {
                    return context.getResources().getString(R.string.error_communication_timeout_alternative_msg);
                } else {
                    return context.getResources().getString(R.string.error_communication_msg);
                }
            }
            else
                return null;
        }

        @Override
        public boolean isInvalidSessionError() {
            return false;
        }

        @Override
        public ErrorDialogAlpha.CloseActivityAction getCloseActivityAction() {
            return super.getCloseActivityAction();
        }

        @Override
        public boolean canGenerateDescription() {
            return true;
        }

        @Override
        public void showAlternativeErrorMessage(boolean show) {
            mShowAlternativeErrorMessage = show;
        }
    };

    /**
     * Produces the same title and message resources as SERVER_ERROR.
     */
    public static final ErrorResponse SYSTEM_ERRROR = new ErrorResponse() {

        @Override
        public String generateErrorTitle(Context context) {
            if (context != null) {
                return context.getResources().getString(R.string.error_default_title);
            }
            else
                return null;
        }

        @Override
        public String generateErrorMessage(Context context) {
            if (context != null) {
                return context.getResources().getString(R.string.error_system_msg);
            }
            else
                return null;
        }

        @Override
        public boolean isInvalidSessionError() {
            return false;
        }

        @Override
        public ErrorDialogAlpha.CloseActivityAction getCloseActivityAction() {
            return super.getCloseActivityAction();
        }

        @Override
        public boolean canGenerateDescription() {
            return true;
        }

        @Override
        public void showAlternativeErrorMessage(boolean show) {}
    };

    /**
     * Its message comes from the invalid-session string resource; isInvalidSessionError returns
     * false for every constant declared here, this one included.
     */
    public static final ErrorResponse CREDENTIALS_ERROR = new ErrorResponse() {

        @Override
        public String generateErrorTitle(Context context) {
            if (context != null) {
                return context.getResources().getString(R.string.error_default_title);
            }
            else
                return null;
        }

        @Override
        public String generateErrorMessage(Context context) {
            if (context != null) {
                return context.getResources().getString(R.string.error_invalid_session_msg);
            }
            else
                return null;
        }

        @Override
        public boolean isInvalidSessionError() {
            return false;
        }

        @Override
        public ErrorDialogAlpha.CloseActivityAction getCloseActivityAction() {
            return super.getCloseActivityAction();
        }

        @Override
        public boolean canGenerateDescription() {
            return true;
        }

        @Override
        public void showAlternativeErrorMessage(boolean show) {}
    };

    /**
     * Carries one error result for a request into a Runnable, so delivery happens whenever run is
     * called; all four fields are fixed at construction.
     */
    public static class ErrorResponseRunnable implements Runnable {

        private final Request mRequest;

        private final ErrorResponse mResponse;

        private final boolean mHideErrorDescription;
        
        /**
         * Used only to postpone delivery; run does not use the request's own sender.
         */
        private final RequestSender mRequestSender;

        public ErrorResponseRunnable(RequestSender requestSender, Request request, ErrorResponse response, boolean hideErrorDescription) {
            mRequest = request;
            mResponse = response;
            mHideErrorDescription = hideErrorDescription;
            mRequestSender = requestSender;
        }

        @Override
        public void run() {
            // When shouldPostError is false the runnable does nothing at all: the request is
            // neither finished nor reported.
            if (mRequest.shouldPostError()) {
                // finish runs before the cancellation check, so a cancelled request is still
                // finished but gets no callback or postponement.
                mRequest.finish();

                if (!mRequest.isCancelled()) {
                    ResponseListener listener = null;
                    // Stays -1 for any request that is not an APIRequest.
                    int procedureCode = -1;

                    // A listener set directly on an ImageRequest wins; the connector lookup below
                    // runs only when that left it null.
                    if (mRequest instanceof ImageRequest) {
                        listener = ((ImageRequest) mRequest).getResponseListener();
                    }

                    if (mRequest instanceof APIRequest) {
                        procedureCode = ((APIRequest) mRequest)
                                .getApiProcedureCode();

                        // Falls back to the listener the API connector holds under the request's
                        // bound listener id; the lookup may still yield null, which leads to
                        // postponement below.
                        if (listener == null) {
                            listener = ((APIRequest) mRequest)
                                    .getApiConnector().getResponseListener(
                                            ((APIRequest) mRequest)
                                                    .getBindedListenerId());
                        }
                    }

                    if (listener != null) {
                        // Only displayable listeners are checked for a background activity; any
                        // other listener is called at once whatever the activity state.
                        if (listener instanceof DisplayableReader.GetDisplayableResponseListener) {
                            DisplayableReader.GetDisplayableResponseListener l = (DisplayableReader.GetDisplayableResponseListener) listener;
                            // If the listener's context is an EASEActivity working in the
                            // background, the error is stored in a descriptor with the request and
                            // hide flag, so the RequestSender holds everything onError would have
                            // received.
                            if (l.getContextProvider().getContext() instanceof EASEActivity && ((EASEActivity) l.getContextProvider().getContext()).isWorkingInBackground()) {
                                RequestSender.PostponedResponseDescriptor extra = new RequestSender.PostponedResponseDescriptor();
                                extra.request = mRequest;
                                extra.errorResponse = mResponse;
                                extra.hideErrorDescription = mHideErrorDescription;
                                mRequestSender.postponeResponse(extra);
                            } else {
                                listener.onError(
                                        mRequest,
                                        mResponse,
                                        procedureCode,
                                        mHideErrorDescription);
                            }
                        } else {
                            listener.onError(
                                    mRequest,
                                    mResponse,
                                    procedureCode,
                                    mHideErrorDescription);
                        }
                    } else {
                        // No listener was found, so the same postponement is used as for a
                        // background activity rather than dropping the error.
                        RequestSender.PostponedResponseDescriptor extra = new RequestSender.PostponedResponseDescriptor();
                        extra.request = mRequest;
                        extra.errorResponse = mResponse;
                        extra.hideErrorDescription = mHideErrorDescription;
                        mRequestSender.postponeResponse(extra);
                    }
                }
            }
        }
    }

    /**
     * Stores the action on this instance; for the shared constants this changes what every later
     * caller of that constant sees.
     */
    public void setCloseActivityAction(ErrorDialogAlpha.CloseActivityAction closeActivityAction) {
        this.mCloseActivityAction = closeActivityAction;
    }

    public ErrorDialogAlpha.CloseActivityAction getCloseActivityAction() {
        return mCloseActivityAction;
    }
    
    /**
     * Implementations may return null when the context is null, as most constants here do.
     */
    public abstract String generateErrorTitle(Context context);
    
    public abstract String generateErrorMessage(Context context);

    public abstract boolean isInvalidSessionError();
    
    /**
     * Returns true for every constant declared in this class; it is separate from the
     * hideErrorDescription flag that the runnable passes to onError.
     */
    public abstract boolean canGenerateDescription();
    
    /**
     * Only COMMUNICATION_TIMEOUT_ERROR acts on this; the other constants ignore the call.
     */
    public abstract void showAlternativeErrorMessage(boolean show);
}
