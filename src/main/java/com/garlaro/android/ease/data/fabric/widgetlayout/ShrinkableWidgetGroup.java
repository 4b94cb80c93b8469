package com.garlaro.android.ease.data.fabric.widgetlayout;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.Types;

/**
 * Jackson picks this type when "className" is ".ShrinkableWidgetGroup"; unknown properties are
 * ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".ShrinkableWidgetGroup")
public class ShrinkableWidgetGroup extends WidgetLayout {

    /**
     * Left null when the JSON carries no type; callers must handle that case.
     */
    private Types.ShrinkableGroupType mType;
    private WidgetLayout mContent;
    /**
     * Null when absent; nothing here supplies a default label.
     */
    private String mLabel;

    /**
     * Initializes a new instance of the {@link ShrinkableWidgetGroup} class.
     */
    public ShrinkableWidgetGroup() {
    }

    public WidgetLayout getContent() {
        return mContent;
    }


    /**
     * @return the group type
     */
    public Types.ShrinkableGroupType getType() {
        return mType;
    }

    /**
     * @param content the content to set
     */
    public void setContent(WidgetLayout content) {
        mContent = content;
    }

    /**
     * @param group the group type to set
     */
    public void setType(Types.ShrinkableGroupType group) {
        mType = group;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }
}
