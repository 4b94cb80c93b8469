package com.garlaro.android.ease.data.fabric.widgetlayout.viewdata;

import android.content.Context;
import android.view.View;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.widget.view.ButtonWidget;

/**
 * Jackson picks this type when "className" is ".ButtonViewData".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".ButtonViewData")
public class ButtonViewData extends WidgetViewData {
    private String mText;

    /**
     * @return the text
     */
    public String getText() {
        return mText;
    }

    /**
     * @param text the text to set
     */
    public void setText(String text) {
        mText = text;
    }

    /**
     * Initializes a new instance of the {@link ButtonViewData} class.
     */
    public ButtonViewData() {
    }

    /**
     * Only ButtonWidget views get the text; the superclass fill runs for any view type.
     */
    @Override
    public void fillViewWithData(Context context, View widgetView, boolean resetToDefaultForNullFields) {
        if (widgetView instanceof ButtonWidget) {
            // A null text leaves the button unchanged unless a reset is requested, then the text
            // is cleared.
            if (mText != null) {
                ((ButtonWidget) widgetView).setButtonText(mText);
            } else if (resetToDefaultForNullFields) {
                //if there is no default text, the field is emptied
                ((ButtonWidget) widgetView).setButtonText(null);
            }
        }
        // Runs after the subclass fields so shared data is always applied, even when the view type
        // does not match.
        super.fillViewWithData(context, widgetView, resetToDefaultForNullFields);
    }

}
