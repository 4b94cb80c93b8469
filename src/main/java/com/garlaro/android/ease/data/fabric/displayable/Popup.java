/*
 * Holds a titled popup whose body is a Layout, read by Jackson under the type name ".Popup". It
 * also has a locked flag, which is false when the JSON omits it. It adds no behaviour to
 * Displayable apart from these plain properties.
 */
package com.garlaro.android.ease.data.fabric.displayable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.layout.Layout;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".Popup")
public class Popup extends Displayable {

    private String      mTitle;
    private Layout      mContent;
    private boolean     mLocked;

    public String getTitle() {
        return mTitle;
    }

    public Layout getContent() {
        return mContent;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setContent(Layout layout) {
        mContent = layout;
    }

    public boolean isLocked() {
        return mLocked;
    }

    public void setLocked(boolean locked) {
        mLocked = locked;
    }

}
