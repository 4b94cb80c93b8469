/*
 * Contract for a form field view: a view id, a name and a string value, optional and
 * forced-validation flags, an encryption need with a cipher key id, a caching flag, and a method
 * that receives a map of value descriptions keyed by string.
 */
package com.garlaro.android.ease.widget;

import com.garlaro.android.ease.data.internal.FormFieldValueDescription;

import java.util.Map;

public interface FormFieldWidget
{
    String getViewId ();
    String getName();
    String getValue ();
    void setValue (String value);
    boolean isOptional ();
    void setOptional (boolean areOptional);
    void fillFieldsValuesDescription (Map<String, FormFieldValueDescription> fieldsValuesDescription);
    boolean isForceUnshownValidation ();
    void setForceUnshownValidation (boolean forceValidation);
    boolean needsEncryption ();
    String getCipherKeyId ();
    void setCipherKeyId (String cipherKeyId);
    boolean isCacheable ();
    void setCacheable (boolean cacheable);
}
