/*
 * Coordinates Google Pay through the PayU GooglePayService for one registered activity, held in a
 * single shared instance. register builds the service around the activity.
 * checkAndroidPayAvailability stores a VerificationState and asks the service whether paying is
 * possible, and the listener callbacks pass the yes/no answer to the activity's API connector.
 * initPayment requests a card for a cart, and tokenResponse writes the returned token into the
 * stored confirm action and runs it. showNextDisplayable then uses the stored state to close the
 * screen if asked and show the next one, and clears state and service. Most methods wrap their
 * body in a string comparison that is always true.
 */
package com.garlaro.android.ease.androidpay;

import android.util.Log;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.androidpay.states.AndroidPayFlowState;
import com.garlaro.android.ease.androidpay.states.PaymentState;
import com.garlaro.android.ease.androidpay.states.VerificationState;
import com.garlaro.android.ease.data.fabric.action.GenericAction;
import com.garlaro.android.ease.data.fabric.action.GooglePayInitAction;
import com.garlaro.android.ease.data.fabric.action.ShowDisplayableAction;
import com.payu.android.front.sdk.payment_library_google_pay_module.builder.Cart;
import com.payu.android.front.sdk.payment_library_google_pay_module.listener.GooglePayVerificationListener;
import com.payu.android.front.sdk.payment_library_google_pay_module.listener.GooglePayVerificationStatus;
import com.payu.android.front.sdk.payment_library_google_pay_module.model.Currency;
import com.payu.android.front.sdk.payment_library_google_pay_module.model.GooglePayTokenResponse;
import com.payu.android.front.sdk.payment_library_google_pay_module.model.PaymentDataRequestException;
import com.payu.android.front.sdk.payment_library_google_pay_module.service.GooglePayService;

import java.lang.ref.WeakReference;

import pl.mobiparking.R;

public class AndroidPayManager implements GooglePayVerificationListener {

    private static AndroidPayManager sAndroidPayManager;
    /**
     * A weak reference, so the singleton does not keep the activity reachable; every use checks
     * both the reference and get() for null.
     */
    private WeakReference<EASEActivity> mEASEActivity = null;

    private AndroidPayFlowState mAndroidPayFlowState;
    private GooglePayService mAndroidPayService;
    private GooglePayInitAction googlePayInitAction;

    private AndroidPayManager() {}

    /**
     * Created lazily on the first call and shared by every caller afterwards.
     */
    public static AndroidPayManager getInstance() {
        if (sAndroidPayManager == null) {
            sAndroidPayManager = new AndroidPayManager();
        }
        return sAndroidPayManager;
    }

    /**
     * Drops only the activity; the service and flow state stay until clearManager runs.
     */
    public void unregister() {
        mEASEActivity = null;
    }

    public void register(EASEActivity easeActivity) {
        if ("google".equals("google")) {
            mEASEActivity = new WeakReference<>(easeActivity);
            // A new service bound to this activity replaces any earlier one on each register.
            mAndroidPayService = new GooglePayService(mEASEActivity.get());
        }
    }

    public void initPayment(GooglePayInitAction googlePayInitAction) {
        if ("google".equals("google")) {

            // Stored before the activity check, so tokenResponse can read it even when no card
            // request is made.
            this.googlePayInitAction = googlePayInitAction;
            if (mEASEActivity != null && mEASEActivity.get() != null) {

                String developerName = mEASEActivity.get().getString(R.string.app_name);
                String posId = googlePayInitAction.getPosId();
                // The currency is fixed to PLN and the amount is narrowed with an int cast before
                // the cart is built.
                Cart cart = new Cart.Builder()
                        .withCurrency(Currency.PLN)
                        .withTotalPrice((int)googlePayInitAction.getAmount())
                        .build();
                try {
                    // The outcome is not returned here; a PaymentDataRequestException is caught
                    // and the method returns with nothing reported.
                    mAndroidPayService.requestGooglePayCard(cart, posId, developerName);
                } catch (PaymentDataRequestException e) {
                }
            }
        }
    }

    /**
     * Needs an earlier initPayment to have set googlePayInitAction, and its confirm action must be
     * a GenericAction for the cast. The token goes under the "googlePayToken" key, and the action
     * runs on the activity passed in, not the registered one; with a null activity the token is
     * still stored but nothing runs.
     */
    public void tokenResponse(EASEActivity easeActivity, GooglePayTokenResponse googlePayTokenResponse) {
        if ("google".equals("google")) {
            ((GenericAction) googlePayInitAction.getConfirmPayAction()).getDataForFields().put("googlePayToken", googlePayTokenResponse.getGooglePayToken());
            if (easeActivity != null) {
                easeActivity.executeAction(googlePayInitAction.getConfirmPayAction());
            }
        }
    }

    public boolean isPaying() {
        // True only while the state is a PaymentState; during an availability check the state is a
        // VerificationState, so this is false.
        return mAndroidPayFlowState != null && mAndroidPayFlowState instanceof PaymentState;
    }

    public void checkAndroidPayAvailability(ShowDisplayableAction nextShowDisplayableAction, boolean closeCurrent) {
        if ("google".equals("google")) {

            // Created before the check so showNextDisplayable can later find the next action and
            // the close flag.
            mAndroidPayFlowState = new VerificationState(nextShowDisplayableAction, closeCurrent);

            // if an activity is registered and the service is created, register as a listener
            // else fall back to "not supported"
            if (mEASEActivity != null && mEASEActivity.get() != null && mAndroidPayService != null) {
                // The answer comes back through onVerificationCompleted or onException on this
                // object.
                mAndroidPayService.isReadyToPay(this);
            } else {
                onAndroidPayNotSupported();
            }
        }
    }

    @Override
    public void onVerificationCompleted(GooglePayVerificationStatus googlePayVerificationStatus) {
        if ("google".equals("google")) {
            // Any status other than SUCCESS is treated as not supported.
            if (googlePayVerificationStatus == GooglePayVerificationStatus.SUCCESS) {
                onAndroidPaySupported();
            } else {
                onAndroidPayNotSupported();
            }
        }
    }

    public void onAndroidPaySupported() {
        if ("google".equals("google")) {

            Log.d("AndroidPayManager", "android pay supported");
            if (mEASEActivity != null && mEASEActivity.get() != null) {
                // Reports availability to the API connector with a null second argument and the
                // next-stage request code; if the activity is gone, the result is not recorded
                // anywhere.
                mEASEActivity.get().getApiConnector().setAndroidPayAvailability(true, null, EASEActivity.NEXT_STAGE_REQUEST_CODE);
            }
        }
    }

    public void onAndroidPayNotSupported() {
        if ("google".equals("google")) {

            Log.d("AndroidPayManager", "android pay not supported");
            if (mEASEActivity != null && mEASEActivity.get() != null) {
                mEASEActivity.get().getApiConnector().setAndroidPayAvailability(false, null, EASEActivity.NEXT_STAGE_REQUEST_CODE);
            }
        }
    }

    /**
     * Errors from the service are printed and then reported as not supported.
     */
    @Override
    public void onException(Exception e) {
        e.printStackTrace();
        onAndroidPayNotSupported();
    }

    /**
     * verificationResult is not read; the report is the same false value as
     * onAndroidPayNotSupported, only the log text differs.
     */
    public void onAndroidPayVerificationError(int verificationResult) {
        if ("google".equals("google")) {

            Log.d("AndroidPayManager", "android pay verification error");
            if (mEASEActivity != null && mEASEActivity.get() != null) {
                mEASEActivity.get().getApiConnector().setAndroidPayAvailability(false, null, EASEActivity.NEXT_STAGE_REQUEST_CODE);
            }
        }
    }

    public void showNextDisplayable() {
        if ("google".equals("google")) {
            // Finish current activity if needed and show next displayable action if any
            if (mEASEActivity != null && mEASEActivity.get() != null) {
                // The close flag comes from checkAndroidPayAvailability; the exit is scheduled
                // before the loader is hidden and the next screen is shown.
                if (mAndroidPayFlowState != null && mAndroidPayFlowState.isCloseCurrent()) {
                    mEASEActivity.get().scheduleToExit();
                }

                mEASEActivity.get().hideLoader();
                // The next action is read here, before clearManager nulls the state it comes from.
                mEASEActivity.get().processNextAndroidPayPaymentScreen(getNextShowDisplayableAction());
            }

            // Runs even without an activity, so the flow always ends reset; since the service is
            // nulled too, register must run again before the next check, or that check falls back
            // to not supported.
            clearManager();
        }
    }

    private ShowDisplayableAction getNextShowDisplayableAction() {
        if ("google".equals("google")) {
            if (mAndroidPayFlowState != null) {
                return mAndroidPayFlowState.getNextShowDisplayableAction();
            }
        }
        // Null when no flow has been started or after clearManager.
        return null;
    }

    private void clearManager() {
        if ("google".equals("google")) {
            mAndroidPayFlowState = null;
            mAndroidPayService = null;
        }
    }

    public GooglePayService getAndroidPayService() {
        if ("google".equals("google")) {
            return mAndroidPayService;
        }
        return null;
    }

    public String getAccessToken() {
        if ("google".equals("google")) {
            if (mAndroidPayFlowState != null && mAndroidPayFlowState instanceof PaymentState) {
                return ((PaymentState) mAndroidPayFlowState).getAccessToken();
            }
        }
        // An empty string, not null, whenever the state is not a PaymentState.
        return "";
    }
}
