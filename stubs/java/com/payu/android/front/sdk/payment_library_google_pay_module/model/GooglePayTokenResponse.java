// Small stand-in for the PayU Google Pay module (com.payu.android.front.sdk.payment_library_google_pay_module),
// written from the app's callers; only what they use is here. It is a payment stand-in: Google Pay
// is reported as not ready and no payment is ever made.
package com.payu.android.front.sdk.payment_library_google_pay_module.model;

import android.content.Intent;

/**
 * The payment token Google Pay hands back in the result of the payment screen.
 */
public class GooglePayTokenResponse {

    /** String extra of the payment screen's result that carries the token. */
    public static final String EXTRA_GOOGLE_PAY_TOKEN = "com.payu.android.front.sdk.payment_library_google_pay_module.EXTRA_GOOGLE_PAY_TOKEN";

    private final String mGooglePayToken;

    public GooglePayTokenResponse(String googlePayToken) {
        mGooglePayToken = googlePayToken;
    }

    /**
     * Reads the token from the payment screen's result; null when the result carries none.
     */
    public static GooglePayTokenResponse fromIntent(Intent data) {
        String token = data != null ? data.getStringExtra(EXTRA_GOOGLE_PAY_TOKEN) : null;
        return token != null ? new GooglePayTokenResponse(token) : null;
    }

    public String getGooglePayToken() {
        return mGooglePayToken;
    }
}
