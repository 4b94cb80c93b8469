/*
 * Holds checkbox data read from JSON and copies it onto a CheckBoxWidget in fillViewWithData. A
 * field that is set is applied. A null field leaves the widget as it is, unless
 * resetToDefaultForNullFields is true, in which case that setting is cleared or, for the state,
 * the widget is re-enabled. The base class step runs afterwards for any view, checkbox or not.
 */
package com.garlaro.android.ease.data.fabric.widgetlayout.viewdata;

import android.content.Context;
import android.view.View;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.FormFieldCacheManager;
import com.garlaro.android.ease.data.ScriptResolver;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.action.Action;
import com.garlaro.android.ease.widget.view.CheckBoxWidget;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".CheckBoxViewData")
public class CheckBoxViewData extends WidgetViewData {

    private String mLabel;
    private String mDefaultChoice;
    private Action mOnSelected;
    private Action mOnNotSelected;
    private Types.CheckBoxState mState;

    /**
     * @return the label
     */
    public String getLabel() {
        return mLabel;
    }

    /**
     * @param label the label to set
     */
    public void setLabel(String label) {
        mLabel = label;
    }

    public void setDefaultChoice(String defaultChoice) {
        mDefaultChoice = defaultChoice;
    }

    public void setOnSelected(Action onSelected) {
        mOnSelected = onSelected;
    }

    public void setOnNotSelected(Action onNotSelected) {
        mOnNotSelected = onNotSelected;
    }

    public String getDefaultChoice() {
        return mDefaultChoice;
    }

    public Action getOnSelected() {
        return mOnSelected;
    }

    public Action getOnNotSelected() {
        return mOnNotSelected;
    }

    /**
     * @return the state
     */
    public Types.CheckBoxState getState() {
        return mState;
    }

    /**
     * @param state the state to set
     */
    public void setState(Types.CheckBoxState state) {
        mState = state;
    }


    @Override
    public void fillViewWithData(Context context, View widgetView, boolean resetToDefaultForNullFields) {
        if (widgetView instanceof CheckBoxWidget) {
            if (mOnSelected != null) {
                ((CheckBoxWidget) widgetView).setOnSelectedAction(mOnSelected);
            } else if (resetToDefaultForNullFields) {
                ((CheckBoxWidget) widgetView).setOnSelectedAction(null);
            }
            if (mOnNotSelected != null) {
                ((CheckBoxWidget) widgetView).setOnNotSelectedAction(mOnNotSelected);
            } else if (resetToDefaultForNullFields) {
                ((CheckBoxWidget) widgetView).setOnNotSelectedAction(null);
            }
            if (mLabel != null) {
                ((CheckBoxWidget) widgetView).setLabel(mLabel);
            } else if (resetToDefaultForNullFields) {
                ((CheckBoxWidget) widgetView).setLabel(null);
            }
            if (mState != null) {
                // Only the ENABLED state enables the widget, and any other non-null state disables
                // it.
                widgetView.setEnabled(mState == Types.CheckBoxState.ENABLED);
            } else if (resetToDefaultForNullFields) {
                // On reset, a missing state leaves the widget enabled.
                widgetView.setEnabled(true);
            }

            /*
             * Apply the default value unless a cached value is present.
             */
            if (mDefaultChoice != null) {
                // The default choice is evaluated by ScriptResolver.runScriptForString, and the
                // resulting string becomes the widget's value.
                CheckBoxWidget box = ((CheckBoxWidget) widgetView);
                // The default is skipped only for a cacheable widget whose tag, read as a String
                // key, already has a cached value, so the cached value is kept. A non-cacheable
                // widget never consults the cache.
                if (!box.isCacheable() || FormFieldCacheManager.getInstance(context).getValue((String) widgetView.getTag()) == null) {
                    ((CheckBoxWidget) widgetView).setValue(ScriptResolver.runScriptForString(context, mDefaultChoice));
                }
            } else if (resetToDefaultForNullFields) {
                ((CheckBoxWidget) widgetView).setValue(null);
            }
        }
        // Called outside the instanceof check, so the shared data is applied even when the view is
        // not a CheckBoxWidget.
        super.fillViewWithData(context, widgetView, resetToDefaultForNullFields);
    }

}
