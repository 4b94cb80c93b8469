/*
 * Shared base for single-choice form fields. It holds the ChoiceData entries, the selected value
 * string and the optional, caching and cipher settings, and it leaves drawing the selection to
 * subclasses through processSelectedValue. Positions are indexes into the displayed list. An
 * optional field puts a placeholder at index 0 and shifts every choice by one. Setting a value
 * redraws it and schedules the matching on-selected and on-not-selected actions with the hosting
 * activity, and action maps set before attachment wait until onAttachedToWindow. getValue falls
 * back to the first choice for a required field and writes to the form cache when caching is on.
 */
package com.garlaro.android.ease.widget.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.activities.IDisplayableActivityAdapter;
import com.garlaro.android.ease.data.FormFieldCacheManager;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.action.Action;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.ChoiceData;
import com.garlaro.android.ease.data.internal.FormFieldValueDescription;
import com.garlaro.android.ease.widget.FormFieldWidget;
import com.garlaro.android.ease.widget.MarginHelper;
import com.garlaro.android.ease.widget.ViewWidget;

import java.util.Map;

import pl.mobiparking.R;

public abstract class PopupListWidget extends LinearLayout implements ViewWidget, FormFieldWidget {

    /**
     * Choices in display order. Null or empty means there is nothing to show, and subclasses may
     * assign this field directly.
     */
    protected ChoiceData[] mChoiceData;
    /**
     * Value of the chosen entry, not its label. It is null until something is chosen, restored or
     * defaulted.
     */
    private String mSelectedValue;
    private boolean mOptional;
    private String mOptionalText;
    private boolean mCacheable;
    /**
     * Set whenever an action map is replaced. It is cleared by whichever execute method first
     * finds its own map non-null.
     */
    private boolean mHasNewUnexecutedActions;
    private String mCipherKeyId;

    private Map<String, Action> mOnSelectedActions;
    private Map<String, Action> mOnNotSelectedActions;

    private MarginHelper mMarginHelper;

    protected PopupListWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Registering lets the activity track this field. With any other context the widget stays
        // unregistered.
        if (context instanceof EASEActivity) {
            EASEActivity activity = (EASEActivity) context;
            activity.registerField(this);
        }

        mOptionalText = getResources().getString(R.string.optional_choice_label);
        // This runs inside the superclass constructor, so getUIGeneration implementations cannot
        // rely on their own instance fields.
        mMarginHelper = new MarginHelper(context, getUIGeneration());
        setOrientation(LinearLayout.VERTICAL);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // The helper's margins are applied again whenever new params arrive.
        mMarginHelper.applyMargins(this);
    }

    @Override
    public void setMargins(int left, int top, int right, int bottom) {
        // A negative argument leaves that side untouched. For example, setMargins(8, -1, 8, -1)
        // changes only the left and right values.
        if (left >= 0) {
            mMarginHelper.setLeftMarginValue(left);
        }
        if (right >= 0) {
            mMarginHelper.setRightMarginValue(right);
        }
        if (top >= 0) {
            mMarginHelper.setTopMarginValue(top);
        }
        if (bottom >= 0) {
            mMarginHelper.setBottomMarginValue(bottom);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // Parent state is wrapped together with the selected value, so restore must unpack these
        // same two keys.
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putString("selectedValue", mSelectedValue);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // The value is shown before the parent restores its own state. The choice list must
            // already be set, or the index lookup falls back to 0.
            mSelectedValue = bundle.getString("selectedValue");
            displaySelectedValue();
            super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Actions assigned before attachment are scheduled now, once the view has a hosting
        // context.
        executeNewActions();
    }

    @Override
    public String getViewId() {
        return (String) getTag();
    }

    protected void displaySelectedValue() {
        processSelectedValue(findSelectedIndex(mSelectedValue));
    }

    /**
     * Maps a value to its display position. With choices [A, B, C] and value B, the result is 1
     * for a required field and 2 for an optional one. A null, missing or unmatched value gives 0,
     * which is the placeholder on optional fields and the first choice otherwise.
     */
    private int findSelectedIndex(String value) {
        if (mChoiceData != null && mChoiceData.length > 0) {
            for (int i = 0; i < mChoiceData.length; i++) {
                if (mChoiceData[i].getValue() != null && mChoiceData[i].getValue().equals(value)) {
                    int offset = mOptional ? 1 : 0;

                    return i + offset;
                }
            }
        }

        return 0;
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

    public void setLabel(String labelText) {
        setLabelText(labelText);

        // An empty label never hides the widget; this only ever reveals it.
        if (!TextUtils.isEmpty(labelText)) {
            setVisibility(VISIBLE);
        }
    }

    public void setChoiceData(ChoiceData[] choiceData) {
        this.mChoiceData = choiceData;

        // Null or empty data leaves visibility unchanged. mOptional should already be set, because
        // it shifts the index used by displaySelectedValue.
        if (mChoiceData != null && mChoiceData.length > 0) {
            setVisibility(VISIBLE);
            displaySelectedValue();
        }
    }

    public void setOnSelectedActionsMap(Map<String, Action> map) {
        mOnSelectedActions = map;
        mHasNewUnexecutedActions = true;
    }

    public void setOnNotSelectedActionsMap(Map<String, Action> map) {
        mOnNotSelectedActions = map;
        mHasNewUnexecutedActions = true;
    }

    protected String getOptionalText() {
        return mOptionalText;
    }

    private void executeNewActions() {
        if (mHasNewUnexecutedActions) {
            // A required field with no value takes the first choice, so the on-selected action
            // matches what is displayed.
            if (mSelectedValue == null && !mOptional) {
                if (mChoiceData != null && mChoiceData.length > 0) {
                    mSelectedValue = mChoiceData[0].getValue();
                }
            }

            // Not-selected actions are scheduled before the selected one.
            executeOnNotSelectedAction();
            executeOnSelectedAction();
        }
    }

    private void executeOnSelectedAction() {
        if (mOnSelectedActions != null) {
            // The pending flag is cleared here only when this map exists. If both maps are null,
            // the flag stays set.
            mHasNewUnexecutedActions = false;

            // Only the action stored under the current value is scheduled.
            Action action = mOnSelectedActions.get(mSelectedValue);

            if (action != null) {
                Context context = getBaseContext();

                // Actions are handed to scheduleActionAfterBuild rather than run here. With any
                // other base context they are dropped.
                if (context instanceof IDisplayableActivityAdapter) {
                    IDisplayableActivityAdapter displayableActivity = (IDisplayableActivityAdapter) context;
                    displayableActivity.scheduleActionAfterBuild(action);
                }
            }
        }
    }

    private void executeOnNotSelectedAction() {
        if (mOnNotSelectedActions != null) {
            mHasNewUnexecutedActions = false;

            // Every key other than the current value has its action scheduled: with value B and
            // keys A, B and C, the actions for A and C go out. A null selection schedules none.
            for (String key : mOnNotSelectedActions.keySet()) {
                if (mSelectedValue != null && !mSelectedValue.equals(key)) {
                    Action action = mOnNotSelectedActions.get(key);

                    if (action != null) {
                        Context context = getBaseContext();

                        if (context instanceof IDisplayableActivityAdapter) {
                            IDisplayableActivityAdapter displayableActivity = (IDisplayableActivityAdapter) context;
                            displayableActivity.scheduleActionAfterBuild(action);
                        }
                    }
                }
            }
        }
    }

    public ChoiceData[] getChoiceData() {
        return mChoiceData;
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
    public String getValue() {
        String selectedValue = mSelectedValue;

        // Required fields report the first choice when nothing was chosen, matching what index 0
        // displays.
        if (selectedValue == null && !mOptional) {
            if (mChoiceData != null && mChoiceData.length > 0) {
                selectedValue = mChoiceData[0].getValue();
            } else {
                selectedValue = null;
            }
        }

        // Every read writes the reported value to the form cache under the view's tag, so merely
        // reading also updates the cache.
        if (isCacheable()) {
            FormFieldCacheManager.getInstance(getBaseContext()).setValue((String) getTag(), selectedValue);
        }

        return selectedValue;
    }

    @Override
    public void setValue(String value) {
        // A null value is ignored, so this cannot clear a selection. Both action maps are
        // scheduled on every call, even when the value is unchanged.
        if (value != null) {
            mSelectedValue = value;
            displaySelectedValue();
            executeOnNotSelectedAction();
            executeOnSelectedAction();
        }
    }

    @Override
    public void setManagedByAdapter(BaseAdapter baseAdapter, ManagingListViewAdapter managingListViewAdapter) {
    }

    @Override
    public void fillFieldsValuesDescription(Map<String, FormFieldValueDescription> valuesDescriptionsSet) {
        // This goes through getValue, so building the description also writes the cache when
        // caching is on.
        FormFieldValueDescription valueDescription = new FormFieldValueDescription(isOptional(), isShown(), needsEncryption(),
                getValue(), getCipherKeyId(), isForceUnshownValidation());

        valuesDescriptionsSet.put((String) getTag(), valueDescription);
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
        // Encryption is requested exactly when a cipher key id has been set.
        return mCipherKeyId != null;
    }

    @Override
    public String getCipherKeyId() {
        return mCipherKeyId;
    }

    protected Context getBaseContext() {
        Context context = getContext();

        // An Activity context is returned as is. Any other ContextWrapper is unwrapped by one
        // level only.
        if (context instanceof Activity) {
            return context;
        }

        return context instanceof ContextWrapper ? ((ContextWrapper) context).getBaseContext() : context;
    }

    /**
     * Receives a display position as produced by findSelectedIndex, with the placeholder at 0 on
     * optional fields.
     */
    protected abstract void processSelectedValue(int index);

    public abstract Types.UIGeneration getUIGeneration();

    public abstract void setLabelText(CharSequence charSequence);

    public abstract String getLabelText();
}
