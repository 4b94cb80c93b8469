/*
 * Holds a date field's label and default choice from JSON and copies them onto a DateWidget.
 * Fields that are null leave the widget untouched unless resetToDefaultForNullFields asks for them
 * to be cleared.
 */
package com.garlaro.android.ease.data.fabric.widgetlayout.viewdata;

import android.content.Context;
import android.view.View;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.FormFieldCacheManager;
import com.garlaro.android.ease.widget.view.DateWidget;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".DateViewData")
public class DateViewData extends WidgetViewData {
    private String mLabel;
    private String mDefaultChoice;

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

    /**
     * @return the defaultChoice
     */
    public String getDefaultChoice() {
        return mDefaultChoice;
    }

    /**
     * @param defaultChoice the defaultChoice to set
     */
    public void setDefaultChoice(String defaultChoice) {
        mDefaultChoice = defaultChoice;
    }

    @Override
    public void fillViewWithData(Context context, View widgetView, boolean resetToDefaultForNullFields) {
        if (widgetView instanceof DateWidget) {
            if (mLabel != null) {
                ((DateWidget) widgetView).setLabel(mLabel);
            } else if (resetToDefaultForNullFields) {
                ((DateWidget) widgetView).setLabel(null);
            }

            if (mDefaultChoice != null) {
                DateWidget dateWidget = (DateWidget) widgetView;
                // A cacheable widget that already has a cached value under its String tag keeps
                // that value; otherwise the default is applied.
                if (!dateWidget.isCacheable() || FormFieldCacheManager.getInstance(context).getValue((String) widgetView.getTag()) == null) {
                    // Unlike the checkbox default, this string is set as it is, with no script
                    // evaluation.
                    dateWidget.setValue(mDefaultChoice);
                }
            } else if (resetToDefaultForNullFields) {
                ((DateWidget) widgetView).setValue(null);
            }
        }
        // Runs for every view type, after the date-specific fields.
        super.fillViewWithData(context, widgetView, resetToDefaultForNullFields);
    }
}
