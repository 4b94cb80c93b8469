/*
 * Multi-line text input for generated forms, shared by the UI generations. The constructor
 * registers the field with an EASE activity context, builds the margin helper for the subclass's
 * generation, lets the subclass create its label and edit text, and then sets the edit text up for
 * multi-line, sentence-capitalised input anchored to the top start. setText and setLabel make the
 * widget visible for non-empty input but never hide it. getValue and fillFieldsValuesDescription
 * report the edit text's contents along with the optional, cacheable, encryption and
 * forced-validation flags, and the text is carried through view state save and restore in a
 * Bundle.
 */
package com.garlaro.android.ease.widget.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.FormFieldCacheManager;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.internal.FormFieldValueDescription;
import com.garlaro.android.ease.widget.FormFieldWidget;
import com.garlaro.android.ease.widget.MarginHelper;
import com.garlaro.android.ease.widget.ViewWidget;

import java.util.Map;

/**
 * Multi-line text form field; subclasses provide the label and edit text for one UI generation.
 * The widget becomes visible once it gets a non-empty label or text.
 */
public abstract class TextAreaWidget extends LinearLayout implements ViewWidget, FormFieldWidget {

    private MarginHelper mMarginHelper;

    private boolean mOptional;
    private boolean mCacheable;
    private String mCipherKeyId;
    private boolean mForceUnshownValidation;

    public TextAreaWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Only a context that is the EASE activity itself registers the field; a wrapped context
        // does not.
        if (context instanceof EASEActivity) {
            ((EASEActivity) context).registerField(this);
        }

        // getUIGeneration runs before subclass fields are initialised, so it must return a
        // constant.
        mMarginHelper = new MarginHelper(context, getUIGeneration());
        setOrientation(LinearLayout.VERTICAL);

        // Views created here must not be assigned in subclass field initializers, which run
        // afterwards and would reset them.
        onCreateLayout(LayoutInflater.from(context));

        // getEditText must return the view created in onCreateLayout; the setup below dereferences
        // it at once.
        EditText editText = getEditText();
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Keeps the text and cursor at the top start of a box taller than its content.
        editText.setGravity(Gravity.TOP | Gravity.START);
        editText.setSingleLine(false);
    }

    public abstract Types.UIGeneration getUIGeneration();

    protected abstract void onCreateLayout(LayoutInflater inflater);

    protected abstract EditText getEditText();

    protected abstract void setLabelText(CharSequence label);

    protected abstract CharSequence getLabelText();

    public void setText(String text) {
        getEditText().setText(text);

        // Empty text never hides the widget: setText("") after setText("a") clears the box but
        // leaves it visible.
        if (!TextUtils.isEmpty(text)) {
            setVisibility(VISIBLE);
        }
    }

    public void setLabel(String label) {
        setLabelText(label);

        if (!TextUtils.isEmpty(label)) {
            setVisibility(VISIBLE);
        }
    }

    /**
     * The edit text is fixed at exactly this many lines high, not merely at least.
     */
    public void setLinesNumber(int linesNumber) {
        getEditText().setLines(linesNumber);
    }

    public void setMaxTextLength(int maxTextLength) {
        // Replaces every input filter already on the edit text; with 200, typing or pasting stops
        // at 200 characters.
        getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxTextLength)});
    }

    public void enable() {
        // Focusability is switched together with the enabled state, so a disabled field cannot
        // take focus.
        getEditText().setFocusable(true);
        getEditText().setFocusableInTouchMode(true);
        getEditText().setEnabled(true);
    }

    public void disable() {
        getEditText().setFocusable(false);
        getEditText().setFocusableInTouchMode(false);
        getEditText().setEnabled(false);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // The parent's state is nested under "instanceState" and the text under "text";
        // onRestoreInstanceState reads the same keys, so both methods must change together.
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putString("text", getEditText().getText().toString());
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // The edit text is set directly rather than through setText, so restoring state never
            // changes visibility.
            getEditText().setText(bundle.getString("text"));
            // The parent's own state is unwrapped before being handed up; a state that is not a
            // Bundle goes up unchanged.
            state = bundle.getParcelable("instanceState");
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // Runs after super, so the helper sees the layout params just set.
        mMarginHelper.applyMargins(this);
    }

    @Override
    public void setMargins(int left, int top, int right, int bottom) {
        // A negative side leaves its stored value unchanged: setMargins(8, -1, 8, -1) changes only
        // left and right.
        if (left >= 0) mMarginHelper.setLeftMarginValue(left);
        if (right >= 0) mMarginHelper.setRightMarginValue(right);
        if (top >= 0) mMarginHelper.setTopMarginValue(top);
        if (bottom >= 0) mMarginHelper.setBottomMarginValue(bottom);
    }

    @Override
    public void setDisableBottomMargin(boolean disabled) {
        mMarginHelper.bottomDisabled(disabled, this);
    }

    @Override
    public void setDisableTopMargin(boolean disabled) {
        mMarginHelper.topDisabled(disabled, this);
    }

    @Override
    public void setDisableLeftMargin(boolean disabled) {
        mMarginHelper.leftDisabled(disabled, this);
    }

    @Override
    public void setDisableRightMargin(boolean disabled) {
        mMarginHelper.rightDisabled(disabled, this);
    }

    @Override
    public void setManagedByAdapter(BaseAdapter baseAdapter, ManagingListViewAdapter managingListViewAdapter) {
    }

    @Override
    public String getViewId() {
        return (String) getTag();
    }

    @Override
    public String getName() {
        CharSequence label = getLabelText();
        return label != null ? label.toString() : null;
    }

    @Override
    public String getValue() {
        // An empty field gives an empty string, not null.
        String value = getEditText().getText().toString();

        // Every read of a cacheable field writes the value to the cache as a side effect.
        if (isCacheable()) {
            FormFieldCacheManager.getInstance(getBaseContext()).setValue((String) getTag(), value);
        }

        return value;
    }

    /**
     * A null value is ignored and leaves the text as it is.
     */
    @Override
    public void setValue(String value) {
        if (value != null) {
            // A non-null value goes through setText, so a non-empty value also makes the widget
            // visible.
            setText(value);
        }
    }

    @Override
    public void fillFieldsValuesDescription(Map<String, FormFieldValueDescription> valuesDescriptionsSet) {
        // isShown is true only when this view and all its ancestors are visible and attached;
        // getValue also refreshes the cache here for cacheable fields.
        FormFieldValueDescription valueDescription = new FormFieldValueDescription(isOptional(), isShown(), needsEncryption(),
                getValue(), getCipherKeyId(), isForceUnshownValidation());

        valuesDescriptionsSet.put((String) getTag(), valueDescription);
    }

    @Override
    public void setOptional(boolean optional) {
        mOptional = optional;
    }

    @Override
    public boolean isOptional() {
        return mOptional;
    }

    @Override
    public void setCacheable(boolean cacheable) {
        mCacheable = cacheable;
    }

    @Override
    public boolean isCacheable() {
        return mCacheable;
    }

    @Override
    public void setCipherKeyId(String cipherKeyId) {
        mCipherKeyId = cipherKeyId;
    }

    @Override
    public boolean needsEncryption() {
        return mCipherKeyId != null;
    }

    @Override
    public String getCipherKeyId() {
        return mCipherKeyId;
    }

    @Override
    public boolean isForceUnshownValidation() {
        return mForceUnshownValidation;
    }

    @Override
    public void setForceUnshownValidation(boolean forceUnshownValidation) {
        mForceUnshownValidation = forceUnshownValidation;
    }

    /**
     * Returns the Activity behind a ContextWrapper, unwrapping one level only.
     */
    protected Context getBaseContext() {
        Context context = getContext();

        // Only one wrapper is removed: a ContextThemeWrapper around the activity yields the
        // activity, but a second layer yields the inner wrapper.
        if (context instanceof Activity) {
            return context;
        }

        return context instanceof ContextWrapper ? ((ContextWrapper) context).getBaseContext() : context;
    }
}
