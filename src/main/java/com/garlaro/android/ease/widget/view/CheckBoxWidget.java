/*
 * A checkbox form field that reports its state as "1" or "0", runs a configured action whenever it
 * becomes checked or unchecked, and can be linked into master/slave groups. The constructor
 * registers the field with an EASEActivity context and sets margins, padding, a transparent
 * background and a text style read from XML. On attach it runs the action for the current state,
 * syncs its group, and only then installs the change listener, so later toggles go through that
 * listener. In a group, checking or unchecking a master pushes that state to every slave. A master
 * stays checked while at least one of its slaves is checked.
 */
package com.garlaro.android.ease.widget.view;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.FormFieldCacheManager;
import com.garlaro.android.ease.data.FormFieldValidator;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.action.Action;
import com.garlaro.android.ease.data.fabric.validation.ValidationConstraint;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.TextDecoration;
import com.garlaro.android.ease.data.internal.FormFieldValueDescription;
import com.garlaro.android.ease.utils.LayoutUtils;
import com.garlaro.android.ease.utils.TypefaceProvider;
import com.garlaro.android.ease.widget.FormFieldWidget;
import com.garlaro.android.ease.widget.MarginHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pl.mobiparking.R;

public class CheckBoxWidget extends AppCompatCheckBox implements FormFieldWidget, FormFieldValidator.ConstraintValidator {

    private MarginHelper mMarginHelper;
    /**
     * Set on a checkbox just before a group sync calls setChecked on it. Its listener clears the
     * flag and skips group propagation for that one change, so the sync does not echo back through
     * the group.
     */
    private boolean mBlockMasterSlavesProcessing;
    private List<CheckBoxWidget> mSlaveCheckboxes;
    private CheckBoxWidget mMasterCheckbox;

    private boolean mCacheable;
    private String mCipherKeyId;
    private ValidationConstraint mValidationConstraint;
    private boolean mForceUnshownValidation;

    /**
     * Runs the checkbox's own action first, then handles group sync unless this change was itself
     * caused by a sync.
     */
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = (buttonView, isChecked) -> {
        // handle self actions
        if(isChecked){
            executeOnSelectedAction();
        }else{
            executeOnNotSelectedAction();
        }

        // handle master-slaves
        if(mBlockMasterSlavesProcessing){
            mBlockMasterSlavesProcessing = false;
        }else{
            if(mSlaveCheckboxes != null){
                for (CheckBoxWidget slave : mSlaveCheckboxes) {
                    // Only slaves whose state differs are touched. setChecked with an unchanged
                    // state fires no listener, so a flag set on such a slave would never be
                    // cleared.
                    if(slave.isChecked() != isChecked){
                        slave.mBlockMasterSlavesProcessing = true;
                        slave.setChecked(isChecked);
                    }
                }
            }
            if(mMasterCheckbox != null){
                // After a slave changes, its master re-derives its state from all of its slaves.
                mMasterCheckbox.establishStateBasedOnSlaves();
            }
        }
    };

    public CheckBoxWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (context instanceof EASEActivity)
            ((EASEActivity) context).registerField(this);
        this.mMarginHelper = new MarginHelper(context);
        mMarginHelper.setLeftMargin(R.dimen.standard_side_margin);
        mMarginHelper.setRightMargin(R.dimen.standard_side_margin);

        // The first attribute of the CheckBoxWidget styleable is used as an ordinal into
        // Types.CheckBoxStyle. When the attribute is absent the value 0 picks the first constant.
        TypedArray a = getContext().obtainStyledAttributes(attrs, com.evtevex.android.R.styleable.CheckBoxWidget);
        int pos = a.getInt(0, 0);
        Types.CheckBoxStyle checkBoxStyle = Types.CheckBoxStyle.values()[pos];
        a.recycle();

        final Resources resources = context.getResources();

        int leftPadding = resources.getDimensionPixelSize(R.dimen.check_box_button_text_padding);
        int topBottomPadding = resources.getDimensionPixelSize(R.dimen.check_box_button_vertical_padding);
        // Padding is set on the left, top and bottom only; the existing right padding is kept.
        this.setPadding(
                leftPadding,
                topBottomPadding,
                this.getPaddingRight(),
                topBottomPadding);

        this.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));

        setCheckBoxStyle(checkBoxStyle);
    }

    /**
     * LIST_ITEM uses the large text size and every other style uses the normal size. Both use the
     * default text colour and the typeface returned with both flags false.
     */
    public void setCheckBoxStyle(Types.CheckBoxStyle checkBoxStyle) {
        Context ctx = getContext();
        switch (checkBoxStyle) {
            case LIST_ITEM:
                setTextColor(ContextCompat.getColor(ctx, R.color.text_default));
                this.setTextSize(COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_large));
                this.setTypeface(TypefaceProvider.getTypeface(getContext(), false, false));
                break;
            default:
                this.setTextColor(ContextCompat.getColor(getContext(), R.color.text_default));
                this.setTextSize(COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
                this.setTypeface(TypefaceProvider.getTypeface(getContext(), false, false));
        }
    }

    public void setLabelDecoration(TextDecoration decoration) {
        LayoutUtils.applyTextDecoration(getContext(), decoration, this);
    }

    @Override
    public String getViewId() {
        // The view tag holds the field id. The same tag is the key used for caching in getValue
        // and in fillFieldsValuesDescription.
        return (String) getTag();
    }

    private Action mOnSelectedAction;

    public void setOnSelectedAction(Action action) {
        mOnSelectedAction = action;
    }

    private Action mOnNotSelectedAction;

    public void setOnNotSelectedAction(Action action) {
        mOnNotSelectedAction = action;
    }


    /**
     * The master ends up checked if any slave is checked, otherwise unchecked. Example: slave A
     * unchecked and slave B checked gives checkThis true. The flag stops the master's own listener
     * from then pushing "checked" down to slave A.
     */
    private void establishStateBasedOnSlaves() {
        if (mSlaveCheckboxes != null) {
            boolean checkThis = false;
            for (CheckBoxWidget slave : mSlaveCheckboxes) {
                if (slave.isChecked()) {
                    checkThis = true;
                    break;
                }
            }
            if (isChecked() != checkThis) {
                mBlockMasterSlavesProcessing = true;
                setChecked(checkThis);
            }
        }
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs the action for whatever state the checkbox has at attach time, for example one set
        // earlier through setValue.
        triggerSelectionActions();
        // The listener is installed only now, so checked changes made before attachment run no
        // actions through it.
        setOnCheckedChangeListener(mOnCheckedChangeListener);
    }


    private void triggerSelectionActions(){
        if (isChecked()) {
            executeOnSelectedAction();
        } else {
            executeOnNotSelectedAction();
        }

        if (mSlaveCheckboxes != null) {
            for (CheckBoxWidget slave : mSlaveCheckboxes) {
                if (slave.isChecked() != isChecked())
                    slave.setChecked(isChecked());
            }
        }

        if (mMasterCheckbox != null) {
            mMasterCheckbox.establishStateBasedOnSlaves();
        }
    }

    /**
     * The action runs only when the unwrapped context is an EASEActivity and an action has been
     * set. The same holds for the not-selected action.
     */
    private void executeOnSelectedAction() {
        Context ctx = getBaseContext();
        if (ctx instanceof EASEActivity && mOnSelectedAction != null)
            ((EASEActivity) ctx).executeAction(mOnSelectedAction);

    }

    private void executeOnNotSelectedAction() {
        Context ctx = getBaseContext();
        if (ctx instanceof EASEActivity && mOnNotSelectedAction != null)
            ((EASEActivity) ctx).executeAction(mOnNotSelectedAction);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Margins are reapplied after every measure pass.
        mMarginHelper.applyMargins(this);
    }

    public void setLabel(String label) {
        setText(label);
        // An empty label does not hide the checkbox; the label only makes it visible when it has
        // text.
        if (!TextUtils.isEmpty(label))
            setVisibility(View.VISIBLE);
    }

    public void forceLeftMargin(int leftMargin) {
        // Zero or negative values are ignored, which keeps the standard side margin set in the
        // constructor.
        if (leftMargin > 0)
            mMarginHelper.setLeftMarginValue(leftMargin);
    }

    /**
     * A null slave is ignored. Duplicates are not checked, so registering the same slave twice
     * lists it twice. Each slave keeps a single master, and the last one registered wins.
     */
    public void registerSlaveCheckbox(CheckBoxWidget slave) {
        if (slave != null) {
            if (this.mSlaveCheckboxes == null)
                this.mSlaveCheckboxes = new ArrayList<>();

            this.mSlaveCheckboxes.add(slave);
            slave.registerMasterCheckbox(this);
        }
    }

    private void registerMasterCheckbox(CheckBoxWidget master) {
        if (master != null)
            this.mMasterCheckbox = master;
    }

    public String getValue() {
        String value = isChecked() ? "1" : "0";
        // Every read also writes the value to the cache under the tag when the field is cacheable.
        if (isCacheable())
            FormFieldCacheManager.getInstance(getBaseContext()).setValue((String) getTag(), value);
        return value;
    }

    public void setValue(String value) {
        // Any other string, null included, leaves the state unchanged. After attachment, a change
        // made here runs the selection actions through the listener.
        if ("1".equals(value))
            setChecked(true);
        else if ("0".equals(value))
            setChecked(false);
    }

    public void fillFieldsValuesDescription(Map<String, FormFieldValueDescription> fieldsValues) {
        // Calling getValue here also refreshes the cache entry when the field is cacheable.
        FormFieldValueDescription fvd = new FormFieldValueDescription(isOptional(), isShown(), needsEncryption(), getValue(),
                getCipherKeyId(), isForceUnshownValidation());

        fieldsValues.put((String) getTag(), fvd);
    }

    public String getName() {
        CharSequence charSequence = this.getText();
        if (charSequence != null)
            return charSequence.toString();

        return null;
    }

    public void setOptional(boolean optional) {
        // not used here
    }

    public void setCacheable(boolean cache) {
        this.mCacheable = cache;
    }

    public boolean isCacheable() {
        return mCacheable;
    }

    public void setCipherKeyId(String cipherKeyId) {
        this.mCipherKeyId = cipherKeyId;
    }

    public boolean needsEncryption() {
        // Encryption is requested whenever any non-null key id has been set.
        return mCipherKeyId != null;
    }

    public String getCipherKeyId(){
        return mCipherKeyId;
    }

    /**
     * An Activity context is returned as is. This check comes first because an Activity is itself
     * a ContextWrapper and would otherwise be unwrapped. Any other ContextWrapper, such as a theme
     * wrapper around an activity, is unwrapped by one level.
     */
    protected Context getBaseContext() {
        Context context = getContext();
        if (context instanceof Activity)
            return context;

        if (context instanceof ContextWrapper)
            return ((ContextWrapper) context).getBaseContext();

        return context;
    }

    @Override
    public boolean isOptional() {
        // The checkbox always reports itself as required, and setOptional has no effect.
        return false;
    }

    @Override
    public void setConstraint(ValidationConstraint constraint) {
        this.mValidationConstraint = constraint;
    }

    @Override
    public ValidationConstraint getConstraint() {
        return mValidationConstraint;
    }

    @Override
    public boolean isForceUnshownValidation() {
        return mForceUnshownValidation;
    }

    @Override
    public void setForceUnshownValidation(boolean forceUnshownValidation) {
        mForceUnshownValidation = forceUnshownValidation;
    }
}
