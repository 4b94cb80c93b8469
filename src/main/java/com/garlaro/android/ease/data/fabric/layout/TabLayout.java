/*
 * Layout chosen by the "className" value ".TabLayout". It holds an array of titles, an array of
 * child layouts, an active tab index and settings for remembering the last tab. No check ties the
 * lengths of titles and content together or keeps the active tab inside them.
 */
package com.garlaro.android.ease.data.fabric.layout;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".TabLayout")
public class TabLayout extends Layout {

    /**
     * Null when absent; stored by reference like the other arrays here.
     */
    private int[] mRememberAllowedTabs;
    /**
     * Plain int with no range check; it reads as 0 when the JSON omits it.
     */
    private int mActiveTab;
    private boolean mRememberLastTab;
    private String[] mTitles;
    private Layout[] mContent;

    public void setActiveTab(int pActiveTab) {
        mActiveTab = pActiveTab;
    }

    public void setTitles(String[] pTitles) {
        mTitles = pTitles;
    }

    public void setContent(Layout[] pContent) {
        mContent = pContent;
    }

    public int getActiveTab() {
        return mActiveTab;
    }

    public String[] getTitles() {
        return mTitles;
    }

    public Layout[] getContent() {
        return mContent;
    }

    /**
     * Uses the get prefix for a boolean; Jackson still maps it to the rememberLastTab property.
     */
    public boolean getRememberLastTab() {
        return mRememberLastTab;
    }

    public void setRememberLastTab(boolean pRememberLastTab) {
        mRememberLastTab = pRememberLastTab;
    }

    public int[] getRememberAllowedTabs() {
        return mRememberAllowedTabs;
    }

    public void setRememberAllowedTabs(int[] pRememberAllowedTabs) {
        mRememberAllowedTabs = pRememberAllowedTabs;
    }

}
