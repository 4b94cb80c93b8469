/*
 * Builds the page for one tab from data held by the hosting screen activity, looked up by the
 * fragment's position. The tab adapter creates each fragment with a position and a UI generation,
 * and both are saved into the instance state and read back when the view is recreated. The page is
 * the resolved layout inside a FrameLayout, with a title above it when the tab strip is hidden.
 * After state restore, the activity runs its postponed view-data actions.
 */
package com.garlaro.android.ease.widget.layout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.layout.Layout;
import com.garlaro.android.ease.widget.TitleView;
import com.evtevex.android.activities.ScreenActivity;

import pl.mobiparking.R;

public class TabLayoutFragment extends Fragment {

    private String FRAGMENT_ARG_POSITION = "TabLayoutFragment" + "_ARG_POSITION";
    private String FRAGMENT_ARG_UI_GENERATION = "TabLayoutFragment" + "_ARG_UI_GENERATION";

    private int mFragmentPosition;

    private Types.UIGeneration mDisplayableUIGeneration;

    /**
     * The framework uses the no-argument constructor when it recreates the fragment. It starts at
     * position 0 and relies on the saved bundle to restore the real position and generation.
     */
    public TabLayoutFragment() {
        mFragmentPosition = 0;
        setRetainInstance(true);
    }

    public TabLayoutFragment(int position, Types.UIGeneration displayableUIGeneration) {
        mDisplayableUIGeneration = displayableUIGeneration;
        mFragmentPosition = position;
        setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The generation is stored by its toString value and read back with valueOf. A null
        // generation is left out, so the restored fragment keeps null.
        outState.putInt(FRAGMENT_ARG_POSITION, mFragmentPosition);
        if (mDisplayableUIGeneration != null) {
            outState.putString(FRAGMENT_ARG_UI_GENERATION, mDisplayableUIGeneration.toString());
        }
        super.onSaveInstanceState(outState);

        setUserVisibleHint(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            mFragmentPosition = savedInstanceState.getInt(FRAGMENT_ARG_POSITION, 0);
            if (savedInstanceState.containsKey(FRAGMENT_ARG_UI_GENERATION)) {
                mDisplayableUIGeneration = Types.UIGeneration.valueOf(savedInstanceState.getString(FRAGMENT_ARG_UI_GENERATION));
            }
        }

        Layout content = null;
        String title = null;

        // The position indexes the activity's tab content array, so it must be below that array's
        // length. Otherwise no content is found, the problem is logged as a non-fatal exception,
        // and the method returns null.
        if (((ScreenActivity) getActivity()).getTabLayoutContentData() != null
                && ((ScreenActivity) getActivity()).getTabLayoutContentData().length > mFragmentPosition) {

            content = ((ScreenActivity) getActivity()).getTabLayoutContentData()[mFragmentPosition];

            if (((ScreenActivity) getActivity()).getRegisteredTabLayout() != null) {
                // A title is read only when the registered tab layout hides its tab strip, which
                // happens when the titles are missing or any of them is empty. With the strip
                // visible, the title stays null.
                if (!((ScreenActivity) getActivity()).getRegisteredTabLayout().getShowTabsBar()) {
                    if (((ScreenActivity) getActivity()).getTabLayoutTitleData() != null
                            && ((ScreenActivity) getActivity()).getTabLayoutTitleData().length > mFragmentPosition) {

                        if (((ScreenActivity) getActivity()).getTabLayoutTitleData() != null
                                && ((ScreenActivity) getActivity()).getTabLayoutTitleData().length > mFragmentPosition) {
                            title = ((ScreenActivity) getActivity()).getTabLayoutTitleData()[mFragmentPosition];
                        }

                    } else {
                        if (((ScreenActivity) getActivity()).getTabLayoutTitleData() == null) {

                            ((ScreenActivity) getActivity()).logNonFatalException("TabLayoutTitleData = null");
                        } else {

                            ((ScreenActivity) getActivity()).logNonFatalException("TabLayoutTitleData.length < fragment position:"
                                    + mFragmentPosition);
                        }
                    }
                }
            } else {
                ((ScreenActivity) getActivity()).logNonFatalException("RegisteredTabLayout = null");
            }

        } else {

            if (((ScreenActivity) getActivity()).getTabLayoutContentData() == null) {
                ((ScreenActivity) getActivity()).logNonFatalException("TabLayoutContentData = null");
            } else {
                ((ScreenActivity) getActivity()).logNonFatalException("TabLayoutContentData.length < fragment position:" + mFragmentPosition);
            }
        }

        if (content != null) {
            LinearLayout titleView = null;
            if (title != null) {
                // The vertical title container places the title above the resolved layout, which
                // is added after it.
                titleView = new LinearLayout(getActivity());
                titleView.setOrientation(LinearLayout.VERTICAL);
                TitleView title2 = new TitleView(getActivity(), null);
                title2.setText(title);
                titleView.addView(title2);
            }
            FrameLayout view = null;
            FragmentActivity activity = getActivity();
            // With an activity that is not an EASEActivity, the frame stays null and the fragment
            // has no view.
            if (activity instanceof EASEActivity) {
                view = new FrameLayout(activity);

                View layout = ((EASEActivity) activity).getLayoutResolver().resolveView(content, mDisplayableUIGeneration);
                // shadow under the tab strip, if enabled
                if (getResources().getBoolean(R.bool.SHOW_SHADOW_UNDER_TAB_STRIP)) {
                    view.setForeground(activity.getResources().getDrawable(R.drawable.ab_solid_shadow_holo));
                }
                if (titleView != null) {
                    if (layout != null) {
                        titleView.addView(layout);
                    }
                    view.addView(titleView);
                } else if (layout != null) {
                    view.addView(layout);
                }
            }

            return view;
        } else {
            return null;
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Postponed view-data changes are applied once the restored state is back in the views.
        if (getActivity() instanceof EASEActivity) {
            ((EASEActivity) getActivity()).executePostponedChangedViewDataActions();
        }
    }
}
