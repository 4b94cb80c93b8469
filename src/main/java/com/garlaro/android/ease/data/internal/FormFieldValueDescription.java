package com.garlaro.android.ease.data.internal;

/**
 * Describes one form field's value with the flags needed to decide whether it is validated, sent
 * and encrypted.
 */
public class FormFieldValueDescription {
    public String cipherKeyId;

    public boolean optional; 													//pol (boolean) - informuje czy pole jest opcjonalne
    public boolean shown;  														//pol (boolean) - informuje czy pole jest widoczne i interaktywne
    public String value;													   //pol (string) - wartość tekstowa niezaszyfrowana

    public boolean needsEncryption;											//pol (boolean) - informuje czy dane są przeznaczone do zaszyfrowania
    /**
     * When true, the value is carried even if shown is false.
     */
    public boolean forceUnshownValidation;                                  //pol(boolean) - informuje o przekazywaniu danych nawet gdy pole jest niewidoczne/disabled

    public FormFieldValueDescription() {
    }

    /**
     * Argument order differs from field order: value comes after needsEncryption, so positional
     * callers must match this signature.
     */
    public FormFieldValueDescription(boolean optional, boolean shown, boolean needsEncryption, String value, String cipherKeyId, boolean forceUnshownValidation) {
        this.optional = optional;
        this.shown = shown;
        this.value = value;
        this.needsEncryption = needsEncryption;
        this.cipherKeyId = cipherKeyId;
        this.forceUnshownValidation = forceUnshownValidation;
    }
}
