// Small stand-in for the PayU Google Pay module (com.payu.android.front.sdk.payment_library_google_pay_module),
// written from the app's callers; only what they use is here. It is a payment stand-in: Google Pay
// is reported as not ready and no payment is ever made.
package com.payu.android.front.sdk.payment_library_google_pay_module.service;

import android.app.Activity;
import android.os.Bundle;

/**
 * The Google Pay payment sheet, started for result by GooglePayService.requestGooglePayCard. It
 * finishes at once with RESULT_CANCELED (unpaid).
 */
public class GooglePayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
