// Small stand-in for the PayU Google Pay module (com.payu.android.front.sdk.payment_library_google_pay_module),
// written from the app's callers; only what they use is here. It is a payment stand-in: Google Pay
// is reported as not ready and no payment is ever made.
package com.payu.android.front.sdk.payment_library_google_pay_module.model;

public enum Currency {
    PLN
}
