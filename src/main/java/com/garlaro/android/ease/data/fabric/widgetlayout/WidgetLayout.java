/*
 * Base node of a layout tree deserialized by Jackson: the className property of each JSON object
 * names the concrete subtype from the JsonSubTypes list, and unknown properties are skipped. It
 * carries the settings shared by all nodes: alignment, space share, id, background colours and
 * drawing, visibility, UI generation, a click action, accessibility data and four margins. Group
 * subclasses hold further WidgetLayout instances as content, so one JSON document yields a tree of
 * these objects.
 */
package com.garlaro.android.ease.data.fabric.widgetlayout;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.action.Action;
import com.garlaro.android.ease.data.fabric.drawing.Drawing;
import com.garlaro.android.ease.data.fabric.widgetlayout.widgetview.WidgetView;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSubTypes({
        // A JSON object such as {"className":".VerticalWidgetGroup", ...} is read as a
        // VerticalWidgetGroup, because its type name matches the className value.
        @JsonSubTypes.Type(HorizontalWidgetGroup.class),
        @JsonSubTypes.Type(ListLayout.class),
        @JsonSubTypes.Type(ShrinkableWidgetGroup.class),
        @JsonSubTypes.Type(VerticalWidgetGroup.class),
        @JsonSubTypes.Type(WidgetView.class),
        @JsonSubTypes.Type(ScrollableWidgetGroup.class),
        @JsonSubTypes.Type(PagingView.class),
        @JsonSubTypes.Type(CheckBoxGroup.class)
})
@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, use = JsonTypeInfo.Id.NAME, property = "className")
@JsonTypeName(".WidgetLayout")
public class WidgetLayout {

    // The alignments, background, UI generation, visibility and click action stay null when the
    // JSON omits them, while the space percentage reads 0.
    private Types.Alignment mHorizontalAlignment;
    private Types.Alignment mVerticalAlignment;
    private int mSpacePercentage;
    private String mId;
    // Colours are kept as the raw strings received, and nothing here parses or checks them.
    private String mBackgroundColor;
    private String mHighlightedBackgroundColor;
    private Drawing mBackgroundDrawing;
    private Types.UIGeneration mUIGeneration;
    private Types.Visibility mVisibility;
    private Action mOnClick;

    // Defaults to true, so a node counts as accessibility-visible unless the JSON sends
    // accessibilityFlag as false; the accessibility text stays null when it is absent.
    private boolean accessibilityVisible = true;
    private String accessibilityText = null;

    // Margins start at -1 so that a margin the JSON leaves out can be told apart from an explicit
    // margin of 0.
    private int mTopMargin = -1;
    private int mBottomMargin = -1;
    private int mLeftMargin = -1;
    private int mRightMargin = -1;

    // The JSON key is accessibilityFlag rather than the name the getter would imply. The getter
    // and the setter both carry the annotation, so reading and writing use the same key.
    @JsonProperty("accessibilityFlag")
    public boolean isAccessibilityVisible() {
        return accessibilityVisible;
    }

    @JsonProperty("accessibilityFlag")
    public void setAccessibilityVisible(boolean accessibilityVisible) {
        this.accessibilityVisible = accessibilityVisible;
    }

    @JsonProperty("accessibilityText")
    public String getAccessibilityText() {
        return accessibilityText;
    }

    @JsonProperty("accessibilityText")
    public void setAccessibilityText(String accessibilityText) {
        this.accessibilityText = accessibilityText;
    }

    public int getTopMargin() {
        return mTopMargin;
    }

    public void setTopMargin(int topMargin) {
        mTopMargin = topMargin;
    }

    public int getBottomMargin() {
        return mBottomMargin;
    }

    public void setBottomMargin(int bottomMargin) {
        mBottomMargin = bottomMargin;
    }

    public int getLeftMargin() {
        return mLeftMargin;
    }

    public void setLeftMargin(int leftMargin) {
        mLeftMargin = leftMargin;
    }

    public int getRightMargin() {
        return mRightMargin;
    }

    public void setRightMargin(int rightMargin) {
        mRightMargin = rightMargin;
    }

    public Action getOnClick() {
        return mOnClick;
    }

    public void setOnClick(Action onClick) {
        mOnClick = onClick;
    }

    public void setHighlightedBackgroundColor(String highlightedBackgroundColor) {
        mHighlightedBackgroundColor = highlightedBackgroundColor;
    }

    public String getHighlightedBackgroundColor() {
        return mHighlightedBackgroundColor;
    }

    public String getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        mBackgroundColor = backgroundColor;
    }

    public int getSpacePercentage() {
        return mSpacePercentage;
    }

    public Types.Alignment getHorizontalAlignment() {
        return mHorizontalAlignment;
    }

    public Types.Alignment getVerticalAlignment() {
        return mVerticalAlignment;
    }


    public void setSpacePercentage(int spacePercentage) {
        mSpacePercentage = spacePercentage;
    }

    public void setHorizontalAlignment(Types.Alignment horizontalAlignment) {
        mHorizontalAlignment = horizontalAlignment;
    }

    public void setVerticalAlignment(Types.Alignment verticalAlignment) {
        mVerticalAlignment = verticalAlignment;
    }

    /**
     * @return the id
     */
    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    /**
     * @return the background drawing
     */
    public Drawing getBackgroundDrawing() {
        return mBackgroundDrawing;
    }

    /**
     * @param drawing the background drawing to set
     */
    public void setBackgroundDrawing(Drawing drawing) {
        mBackgroundDrawing = drawing;
    }

    /**
     * @return the uIGeneration
     */
    public Types.UIGeneration getUIGeneration() {
        return mUIGeneration;
    }

    /**
     * @param uIGeneration the uIGeneration to set
     */
    public void setUIGeneration(Types.UIGeneration uIGeneration) {
        mUIGeneration = uIGeneration;
    }

    /**
     * @return the visibility
     */
    public Types.Visibility getVisibility() {
        return mVisibility;
    }

    /**
     * @param visibility the visibility to set
     */
    public void setVisibility(Types.Visibility visibility) {
        mVisibility = visibility;
    }

}
