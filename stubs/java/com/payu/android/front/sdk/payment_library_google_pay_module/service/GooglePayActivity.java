// Small stand-in for the PayU Google Pay module (com.payu.android.front.sdk.payment_library_google_pay_module),
// written from the app's callers; only what they use is here. It is a payment stand-in: Google Pay
// is reported as not ready and no payment is ever made.
package com.payu.android.front.sdk.payment_library_google_pay_module.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.payu.android.front.sdk.payment_library_google_pay_module.model.GooglePayTokenResponse;

/**
 * The Google Pay payment sheet, started for result by GooglePayService.requestGooglePayCard. It
 * finishes at once with RESULT_CANCELED (unpaid); only when a test declared Google Pay ready does
 * it answer RESULT_OK with a token.
 */
public class GooglePayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (GooglePayService.isReadyForTests()) {
            setResult(RESULT_OK, new Intent().putExtra(GooglePayTokenResponse.EXTRA_GOOGLE_PAY_TOKEN,
                    "TEST-TOKEN-" + getIntent().getStringExtra(GooglePayService.EXTRA_POS_ID)));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
