// Small stand-in for the PayU Google Pay module (com.payu.android.front.sdk.payment_library_google_pay_module),
// written from the app's callers; only what they use is here. It is a payment stand-in: Google Pay
// is reported as not ready and no payment is ever made.
package com.payu.android.front.sdk.payment_library_google_pay_module.builder;

import com.payu.android.front.sdk.payment_library_google_pay_module.model.Currency;

/**
 * What is to be paid: currency and total price.
 */
public class Cart {

    private final Currency mCurrency;
    private final int mTotalPrice;

    private Cart(Currency currency, int totalPrice) {
        mCurrency = currency;
        mTotalPrice = totalPrice;
    }

    public Currency getCurrency() {
        return mCurrency;
    }

    public int getTotalPrice() {
        return mTotalPrice;
    }

    public static class Builder {

        private Currency mCurrency;
        private int mTotalPrice;

        public Builder withCurrency(Currency currency) {
            mCurrency = currency;
            return this;
        }

        public Builder withTotalPrice(int totalPrice) {
            mTotalPrice = totalPrice;
            return this;
        }

        public Cart build() {
            return new Cart(mCurrency, mTotalPrice);
        }
    }
}
