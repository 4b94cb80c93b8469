/*
 * Describes a full screen for Jackson under the type name ".Screen". It holds a title, a Layout as
 * the main content, WidgetLayouts for the navigation and side menus, an array of MenuItems, an
 * optional InfoPopup and an optional OverlayGroup. It also has Actions for when the screen is
 * shown and for clicks on the app bar title, plus display flags. The boolean flags default to
 * false and the object references default to null when the JSON leaves them out. Every member is a
 * plain accessor, so no values are checked or derived here.
 */
package com.garlaro.android.ease.data.fabric.displayable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garlaro.android.ease.data.fabric.Image;
import com.garlaro.android.ease.data.fabric.InfoPopup;
import com.garlaro.android.ease.data.fabric.MenuItem;
import com.garlaro.android.ease.data.fabric.action.Action;
import com.garlaro.android.ease.data.fabric.layout.Layout;
import com.garlaro.android.ease.data.fabric.widgetlayout.OverlayGroup;
import com.garlaro.android.ease.data.fabric.widgetlayout.WidgetLayout;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeName(".Screen")
public class Screen extends Displayable {

    private String         mTitle;
    private Layout         mContent;
    private WidgetLayout   mNavigationMenuContent;
    private WidgetLayout   mSideMenuContent;
    /**
     * The array is stored and returned as the same reference, so a caller that changes it changes
     * this screen's menu.
     */
    private MenuItem[]     mMenuContent;
    /**
     * Jackson names this property "hideToolbar" from setHideToolbar. The getter hideToolbar() has
     * no get or is prefix, so Jackson's default detection does not treat it as a getter.
     */
    private boolean        hideToolbar;
    /**
     * Holds the Action for showing this screen; null when the JSON has no "onShow" property.
     */
    private Action         mOnShow;
    private InfoPopup      mInfoPopup;
    private boolean        mLandscape;
    private Action         mOnAppBarTitleClick;
    private Image          mAppBarTitleImage;
    private boolean        mCodeScannerFriendlyMode;

    private OverlayGroup mOverlayGroup;

    public WidgetLayout getNavigationMenuContent() {
        return mNavigationMenuContent;
    }

    public void setNavigationMenuContent(WidgetLayout navigationMenuContent) {
        mNavigationMenuContent = navigationMenuContent;
    }

    public WidgetLayout getSideMenuContent() {
        return mSideMenuContent;
    }

    public void setSideMenuContent(WidgetLayout sideMenuContent) {
        mSideMenuContent = sideMenuContent;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setContent(Layout layout) {
        mContent = layout;
    }

    public void setMenuContent(MenuItem[] content) {
        mMenuContent = content;
    }

    public String getTitle() {
        return mTitle;
    }

    public Layout getContent() {
        return mContent;
    }

    public MenuItem[] getMenuContent() {
        return mMenuContent;
    }

    /**
     * Uses the field's own name instead of isHideToolbar. Renaming it would change every caller.
     */
    public boolean hideToolbar() {
        return hideToolbar;
    }

    public void setHideToolbar(boolean hideToolbar) {
        this.hideToolbar = hideToolbar;
    }

    public Action getOnShow() {
        return mOnShow;
    }

    public void setOnShow(Action action) {
        mOnShow = action;
    }

    public InfoPopup getInfoPopup() {
        return mInfoPopup;
    }

    public void setInfoPopup(InfoPopup infoPopup) {
        mInfoPopup = infoPopup;
    }

    public boolean isLandscape() {
        return mLandscape;
    }

    public void setLandscape(boolean landscape) {
        mLandscape = landscape;
    }

    public Action getOnAppBarTitleClick() {
        return mOnAppBarTitleClick;
    }

    public void setOnAppBarTitleClick(Action onAppBarTitleClick) {
        mOnAppBarTitleClick = onAppBarTitleClick;
    }

    public Image getAppBarTitleImage() {
        return mAppBarTitleImage;
    }

    public void setAppBarTitleImage(Image appBarTitleImage) {
        mAppBarTitleImage = appBarTitleImage;
    }

    public boolean isCodeScannerFriendlyMode() {
        return mCodeScannerFriendlyMode;
    }

    public void setCodeScannerFriendlyMode(boolean codeScannerFriendlyMode) {
        mCodeScannerFriendlyMode = codeScannerFriendlyMode;
    }

    public OverlayGroup getOverlayGroup() {
        return mOverlayGroup;
    }

    public void setOverlayGroup(OverlayGroup overlayGroup) {
        mOverlayGroup = overlayGroup;
    }
}
