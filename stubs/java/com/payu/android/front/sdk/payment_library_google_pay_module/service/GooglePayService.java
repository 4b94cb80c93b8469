// Small stand-in for the PayU Google Pay module (com.payu.android.front.sdk.payment_library_google_pay_module),
// written from the app's callers; only what they use is here. It is a payment stand-in: Google Pay
// is reported as not ready and no payment is ever made.
package com.payu.android.front.sdk.payment_library_google_pay_module.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.payu.android.front.sdk.payment_library_google_pay_module.builder.Cart;
import com.payu.android.front.sdk.payment_library_google_pay_module.listener.GooglePayVerificationListener;
import com.payu.android.front.sdk.payment_library_google_pay_module.listener.GooglePayVerificationStatus;
import com.payu.android.front.sdk.payment_library_google_pay_module.model.PaymentDataRequestException;

/**
 * Google Pay for one activity. Google Pay is not available here: the readiness check answers
 * NOT_READY, and a payment request opens the payment screen (GooglePayActivity, for result with
 * REQUEST_CODE_GOOGLE_PAY_PAYMENT), which answers RESULT_CANCELED (unpaid), as the library's
 * payment sheet does when Google Pay cannot pay.
 */
public class GooglePayService {

    public static final int REQUEST_CODE_GOOGLE_PAY_PAYMENT = 991;
    public static final String EXTRA_TOTAL_PRICE = "totalPrice";
    public static final String EXTRA_CURRENCY = "currency";
    public static final String EXTRA_POS_ID = "posId";
    public static final String EXTRA_MERCHANT_NAME = "merchantName";

    private final Activity mActivity;

    public GooglePayService(Activity activity) {
        mActivity = activity;
    }

    /**
     * Answers on the main thread after the call returns, as a device check would.
     */
    public void isReadyToPay(final GooglePayVerificationListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onVerificationCompleted(GooglePayVerificationStatus.NOT_READY);
            }
        });
    }

    public void requestGooglePayCard(Cart cart, String posId, String merchantName) throws PaymentDataRequestException {
        Intent intent = new Intent(mActivity, GooglePayActivity.class)
                .putExtra(EXTRA_TOTAL_PRICE, cart.getTotalPrice())
                .putExtra(EXTRA_CURRENCY, String.valueOf(cart.getCurrency()))
                .putExtra(EXTRA_POS_ID, posId)
                .putExtra(EXTRA_MERCHANT_NAME, merchantName);
        mActivity.startActivityForResult(intent, REQUEST_CODE_GOOGLE_PAY_PAYMENT);
    }
}
