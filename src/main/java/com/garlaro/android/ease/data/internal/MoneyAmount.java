/*
 * Represents an amount both as whole zloty and grosz parts and as one tick count, with subclasses
 * fixing how many ticks one zloty and one grosz are worth. Each constructor sets all three fields
 * once, deriving whichever it was not given.
 */
package com.garlaro.android.ease.data.internal;

public abstract class MoneyAmount {
    private final long mTickValue;
    private final long mZlotyValue;
    private final long mGroszValue;

    public MoneyAmount(String zlotyAmountString, String groszAmountString) {
        long zlotyAmount = 0;
        long groszAmount = 0;

        // If the zloty string fails to parse, both parts stay 0; if only the grosz string fails,
        // the zloty part is kept. A null string also throws NumberFormatException here.
        try {
            zlotyAmount = Long.parseLong(zlotyAmountString);
            groszAmount = Long.parseLong(groszAmountString);
        } catch (NumberFormatException e) {
        }

        this.mZlotyValue = zlotyAmount;
        this.mGroszValue = groszAmount;
        this.mTickValue = mZlotyValue * getZlotyBase() + mGroszValue * getGroszBase();
    }

    public MoneyAmount(long zlotyAmount, long groszAmount) {
        this.mZlotyValue = zlotyAmount;
        this.mGroszValue = groszAmount;
        this.mTickValue = mZlotyValue * getZlotyBase() + mGroszValue * getGroszBase();
    }

    public MoneyAmount(long tickAmount) {
        this.mTickValue = tickAmount;
        this.mZlotyValue = tickAmount / getZlotyBase();
        // The zloty part truncates toward zero and the remainder is rounded to whole grosz; with
        // bases 10000 and 100, 123456 ticks give 12 zloty and 35 grosz.
        this.mGroszValue = Math.round((tickAmount - mZlotyValue * getZlotyBase()) / (double) getGroszBase());
    }

    public long getTicksAmount() {
        return mTickValue;
    }

    public long getZlotyAmount() {
        return mZlotyValue;
    }

    public long getGroszAmount() {
        return mGroszValue;
    }

    private String pad(long val) {
        // Pads to two digits, so 5 grosz prints as 12,05 PLN.
        return (val >= 10) ? String.valueOf(val) : "0" + String.valueOf(val);
    }

    @Override
    public String toString() {
        return mZlotyValue + "," + pad(mGroszValue) + " PLN";
    }

    /**
     * Called from the constructors before subclass fields are initialised, so it must not read
     * them.
     */
    protected abstract long getZlotyBase();

    protected abstract long getGroszBase();
}
