/*
 * Describes a scrollbar's look as read from JSON: track and thumb drawings, their sizes,
 * visibility and whether fading is turned off. Every field except the fading flag can be left
 * null, and isValid reports whether all of those are present.
 */
package com.garlaro.android.ease.data.fabric.widgetlayout;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.drawing.ColorDrawing;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".Scrollbar")
public class Scrollbar {

    ColorDrawing mScrollbarTrackDrawing;
    ColorDrawing mScrollbarThumbDrawing;
    /**
     * The sizes are boxed Integers, so a size missing from the JSON stays null rather than 0, and
     * isValid can detect it.
     */
    Integer mTrackSize;
    Integer mThumbSize;
    Types.Visibility mVisibility;
    /**
     * Primitive, so it reads false when the JSON omits it, and it is not part of the isValid
     * check.
     */
    boolean mFadingDisabled;

    /**
     * @return the track drawing
     */
    public ColorDrawing getScrollbarTrackDrawing() {
        return mScrollbarTrackDrawing;
    }

    /**
     * @param drawing the track drawing to set
     */
    public void setScrollbarTrackDrawing(ColorDrawing drawing) {
        mScrollbarTrackDrawing = drawing;
    }

    /**
     * @return the thumb drawing
     */
    public ColorDrawing getScrollbarThumbDrawing() {
        return mScrollbarThumbDrawing;
    }

    /**
     * @param drawing the thumb drawing to set
     */
    public void setScrollbarThumbDrawing(ColorDrawing drawing) {
        mScrollbarThumbDrawing = drawing;
    }

    public Integer getTrackSize() {
        return mTrackSize;
    }

    public void setTrackSize(Integer trackSize) {
        mTrackSize = trackSize;
    }

    public Integer getThumbSize() {
        return mThumbSize;
    }

    public void setThumbSize(Integer thumbSize) {
        mThumbSize = thumbSize;
    }

    public Types.Visibility getVisibility() {
        return mVisibility;
    }

    public void setVisibility(Types.Visibility visibility) {
        mVisibility = visibility;
    }

    /**
     * True only when both drawings, both sizes and the visibility are all non-null. For example, a
     * bar with a track size of 4 but no thumb size is invalid, whatever the fading flag says.
     */
    public boolean isValid() {
        return mScrollbarThumbDrawing != null && mScrollbarTrackDrawing != null && mThumbSize != null && mTrackSize != null && mVisibility != null;
    }

    public boolean getFadingDisabled() {
        return mFadingDisabled;
    }

    public void setFadingDisabled(boolean fadingDisabled) {
        mFadingDisabled = fadingDisabled;
    }
}
