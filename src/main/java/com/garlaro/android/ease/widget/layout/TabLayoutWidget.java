/*
 * Shows a tab strip above a ViewPager whose pages are TabLayoutFragment instances, one per entry
 * of the tab content registered with the hosting activity. setupTabs is needed after construction:
 * it hands the titles and layouts to the activity, hides the strip when a title is missing,
 * attaches the adapter and selects the starting tab. The selected index can be saved to
 * SharedPreferences when the view saves its state or is detached. The next setupTabs call for a
 * view with the same id restores it once.
 */
package com.garlaro.android.ease.widget.layout;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.layout.Layout;
import com.viewpagerindicator.TabPageIndicator;

import pl.mobiparking.R;

public class TabLayoutWidget extends LinearLayout {

    private final static String TAB_LAYOUT_SHARED_PREFS = "com.garlaro.android.ease.widget.layout.TAB_LAYOUT";

    private final static String TAB_LAST_SELECTED_INDEX = "com.garlaro.android.ease.widget.layout.TAB_LAST_SELECTED_INDEX";

    private ViewPager mViewPager;
    private TabPageIndicator mPagerTabStrip;

    private Object mPrimaryItem;

    private boolean mShowTabsBar;

    private Types.UIGeneration mDisplayableUIGeneration;

    private boolean mRememberLastTab = false;

    private int[] mRememberAllowedTabs;

    public TabLayoutWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Registering lets the tab fragments ask this widget whether the tab strip is shown.
        if (context instanceof EASEActivity) {
            ((EASEActivity) context).registerTabLayout(this);
        }

        setOrientation(LinearLayout.VERTICAL);

        mViewPager = new ViewPager(context);
        // A fragment-based pager adds its pages to its container by id, so the pager needs an id
        // before an adapter is attached.
        mViewPager.setId(R.id.tabs_view_pager);

        mPagerTabStrip = new TabPageIndicator(context);

        LayoutParams paramsTabStrip = new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        LayoutParams paramsViewPager = new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);

        addView(mPagerTabStrip, paramsTabStrip);
        addView(mViewPager, paramsViewPager);
    }

    public void setDisplayableUIGeneration(Types.UIGeneration displayableUIGeneration) {
        this.mDisplayableUIGeneration = displayableUIGeneration;
    }

    /**
     * Selects the tab, binded to setCurrentItem(int)
     * 
     * @param index index of the tab to select
     */
    public void setActiveTab(int index) {
        if (mViewPager != null) {
            mViewPager.setCurrentItem(index);
        }
    }

    /**
     * 
     * @return index of current active tab
     */
    public int getActiveTab() {
        if (mViewPager != null) {
            return mViewPager.getCurrentItem();
        }

        return -1;
    }

    @Override
    protected Parcelable onSaveInstanceState() {

        saveLastSelectedTabIndex();

        return super.onSaveInstanceState();
    }

    /**
     * Writes the current index only when remembering is on and, if an allowed list is given, only
     * when the index is in that list. With allowed tabs {0, 2}, leaving on tab 1 stores nothing,
     * and any earlier stored value stays.
     */
    public void saveLastSelectedTabIndex() {
        int lastSelected = mViewPager.getCurrentItem();

        if (mRememberLastTab) {
            if (mRememberAllowedTabs != null) {
                for (int allowedTab : mRememberAllowedTabs) {
                    if (allowedTab == lastSelected) {
                        setTabIndexToSharedPrefs(lastSelected);
                    }
                }
            } else {
                setTabIndexToSharedPrefs(lastSelected);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {

        saveLastSelectedTabIndex();

        super.onDetachedFromWindow();
    }

    /**
     * 
     * @param titles Tabs titles
     * @param layouts Tabs layout definitions
     * @param defaultTab Tab selected when no last selected tab is stored
     */
    public void setupTabs(String[] titles, Layout[] layouts, int defaultTab, boolean rememberLastTab,
                          int[] rememberAllowedTabs) {

        // The data goes to the activity before the adapter is set, because the adapter's count and
        // titles and each tab fragment read it back from there.
        if (getBaseContext() instanceof EASEActivity) {

            ((EASEActivity) getBaseContext()).registerTabLayoutData(layouts, titles);
        }

        mShowTabsBar = true;
        mRememberLastTab = rememberLastTab;
        mRememberAllowedTabs = rememberAllowedTabs;

        // A single null or empty title, as in {"A", ""}, hides the whole strip, and so does a null
        // array.
        if (titles != null) {
            for (String title : titles) {
                if (TextUtils.isEmpty(title)) {
                    mShowTabsBar = false;
                    break;
                }
            }
        } else {
            mShowTabsBar = false;
        }

        if (!mShowTabsBar) {
            mPagerTabStrip.setVisibility(View.GONE);
        }

        int lastSelected = getTabIndexFromSharedPrefs();

        if (getBaseContext() instanceof EASEActivity) {

            TabsAdapter adapter = new TabsAdapter(((EASEActivity) getBaseContext()));

            mViewPager.setAdapter(adapter);
            mPagerTabStrip.setViewPager(mViewPager);
        }

        // A stored index wins over defaultTab and is removed right after use, so it applies to one
        // setup only. A stored 2 selects tab 2, and the next setup falls back to defaultTab unless
        // a new index is saved in between.
        if (lastSelected != -1) {
            setActiveTab(lastSelected);
            removeTabIndexFromSharedPrefs();
        } else {
            setActiveTab(defaultTab);
        }
    }

    /**
     * Returns -1 when nothing is stored, but 0 when the context is not an EASEActivity, so in that
     * case tab 0 is selected instead of defaultTab.
     */
    private int getTabIndexFromSharedPrefs() {
        if (getBaseContext() instanceof EASEActivity) {
            SharedPreferences sp = getBaseContext().getSharedPreferences(TAB_LAYOUT_SHARED_PREFS,
                    Context.MODE_PRIVATE);
            return (sp.getInt(TAB_LAST_SELECTED_INDEX + Integer.toString(getId()), -1));
        }

        return 0;
    }

    private void setTabIndexToSharedPrefs(int index) {
        SharedPreferences.Editor spEditor = getBaseContext().getSharedPreferences(TAB_LAYOUT_SHARED_PREFS,
                Context.MODE_PRIVATE).edit();
        // The key ends with this view's id, so tab widgets with different ids keep separate slots.
        // For example, id 7 uses the prefix followed by "7".
        spEditor.putInt(TAB_LAST_SELECTED_INDEX + Integer.toString(getId()), index);

        spEditor.apply();
    }

    private void removeTabIndexFromSharedPrefs() {
        SharedPreferences.Editor spEditor = getBaseContext().getSharedPreferences(TAB_LAYOUT_SHARED_PREFS,
                Context.MODE_PRIVATE).edit();
        spEditor.remove(TAB_LAST_SELECTED_INDEX + Integer.toString(getId()));

        spEditor.apply();
    }

    public boolean getShowTabsBar() {
        return mShowTabsBar;
    }

    /**
     * For a fragment page this returns the fragment's view. Before any primary page has been set,
     * it returns null.
     */
    public View getCurrentView() {
        if (mPrimaryItem instanceof View) {
            return ((View) mPrimaryItem);
        } else if (mPrimaryItem instanceof Fragment) {
            return ((Fragment) mPrimaryItem).getView();
        } else {
            return null;
        }
    }

    /**
     * Unwraps one level only: an activity is returned as is, and any other ContextWrapper gives
     * its base context. The SharedPreferences access and every EASEActivity check in this class
     * use the result.
     */
    protected Context getBaseContext() {
        Context context = getContext();

        if (context instanceof Activity) {
            return context;
        } else if (context instanceof ContextWrapper) {
            return ((ContextWrapper) context).getBaseContext();
        } else {
            return context;
        }
    }

    private class TabsAdapter extends FragmentStatePagerAdapter {

        public TabsAdapter(EASEActivity activity) {
            super(activity.getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets only its position and generation, and the fragment looks up its
            // content and title in the activity by that position.
            return new TabLayoutFragment(position, mDisplayableUIGeneration);
        }

        @Override
        public int getCount() {

            // The page count follows the content array registered in setupTabs, and is 0 when none
            // is registered.
            if (((EASEActivity) getBaseContext()).getTabLayoutContentData() != null) {
                return (((EASEActivity) getBaseContext()).getTabLayoutContentData().length);
            } else {
                return 0;
            }
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);

            mPrimaryItem = object;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            if (((EASEActivity) getBaseContext()).getTabLayoutTitleData() != null &&
                    position < ((EASEActivity) getBaseContext()).getTabLayoutTitleData().length) {
                return ((EASEActivity) getBaseContext()).getTabLayoutTitleData()[position];
            } else {
                return null;
            }
        }

    }
}
