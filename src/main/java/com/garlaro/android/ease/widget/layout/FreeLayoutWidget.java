package com.garlaro.android.ease.widget.layout;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.activities.IDisplayableActivity;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.widgetlayout.HorizontalWidgetGroup;
import com.garlaro.android.ease.data.fabric.widgetlayout.Scrollbar;
import com.garlaro.android.ease.data.fabric.widgetlayout.VerticalWidgetGroup;
import com.garlaro.android.ease.data.fabric.widgetlayout.WidgetLayout;
import com.garlaro.android.ease.data.fabric.widgetlayout.viewdata.WidgetLayoutData;
import com.garlaro.android.ease.data.layout.LayoutResolver;
import com.garlaro.android.ease.data.layout.ScrollbarResolver;

/**
 * Vertical container that holds one resolved widget layout. The layout is wrapped in a ScrollView
 * unless the layout already scrolls.
 */
public class FreeLayoutWidget extends LinearLayout {

    private Scrollbar mScrollbar;

    private EASEActivity mContext;

    private ScrollbarResolver mScrollbarResolver;

    private Types.UIGeneration mDisplayableUIGeneration;

    public FreeLayoutWidget(EASEActivity context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mScrollbarResolver = new ScrollbarResolver(context);
        setOrientation(LinearLayout.VERTICAL);
    }

    public void setDisplayableUIGeneration(Types.UIGeneration displayableUIGeneration) {
        mDisplayableUIGeneration = displayableUIGeneration;
    }

    public void setScrollbar(Scrollbar scrollbar) {
        mScrollbar = scrollbar;
    }

    /**
     * Readds to the layout the content containing in the widget layout. Some contents might be
     * examined before rebuilding the widget layout (eg. checked whether it should be scrollable).
     * At the end it fills the widget layout with the given data.
     * 
     * @param content Containing information of how view for this action is configured.
     * @param widgetLayoutData Data filled into the views found by their tags.
     */
    public void addContent(WidgetLayout content, WidgetLayoutData[] widgetLayoutData, boolean hasScrollView) {
        LayoutResolver resolver = mContext.getLayoutResolver();
        View contentView;

        // A ScrollView must not be nested inside a scrollable layout. Scrolling content is
        // therefore added directly, and only non-scrolling content gets wrapped.
        if (hasScrollView || hasTopLevelScrollable(content)) {
            contentView = resolver.resolveWidgetLayout(content, LinearLayout.VERTICAL, false, true, mDisplayableUIGeneration);
            if (contentView != null) {
                addView(contentView);
            }
        } else {
            contentView = resolver.resolveWidgetLayout(content, LinearLayout.VERTICAL, false, false, mDisplayableUIGeneration);
            if (contentView != null) {
                // The wrapper fills this view in both directions so that the content scrolls
                // inside the space it is given.
                ScrollView scrollViewContainer = new ScrollView(mContext);
                scrollViewContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                // The scrollbar settings apply only to this wrapper. When the content brings its
                // own scrolling, mScrollbar is ignored.
                mScrollbarResolver.resolveViewScrollbar(scrollViewContainer, mScrollbar);
                addView(scrollViewContainer);
                scrollViewContainer.addView(contentView);
            }
        }

        // if resolved properly - fill data into the updated layout
        if (contentView != null && widgetLayoutData != null) {
            // Each entry is matched to a view by using its id as the view tag. Null entries are
            // skipped. The found view may be null when no tag matches, and it is still passed to
            // fillViewWithData.
            for (WidgetLayoutData data : widgetLayoutData) {
                if (data != null) {
                    View dataView = contentView.findViewWithTag(data.getId());
                    data.fillViewWithData(getBaseContext(), dataView);
                }
            }
        }
    }

    /**
     * Looks only one level deep: the root and its direct children. Scrollable views nested deeper
     * are not detected.
     */
    private boolean hasTopLevelScrollable(WidgetLayout rootLayout) {
        // check root layout
        if (isScrollable(rootLayout)) {
            return true;
        }
        // check top level views in horizontal container
        if (rootLayout instanceof HorizontalWidgetGroup) {
            HorizontalWidgetGroup group = ((HorizontalWidgetGroup) rootLayout);
            // Unlike the vertical branch below, this loop has no null check on getContent().
            for (int i = 0; i < group.getContent().length; i++) {
                if (isScrollable(group.getContent()[i])) {
                    return true;
                }
            }
        }
        // check top level views in vertical container
        if (rootLayout instanceof VerticalWidgetGroup) {
            VerticalWidgetGroup group = ((VerticalWidgetGroup) rootLayout);
            if (group.getContent() != null) {
                for (int i = 0; i < group.getContent().length; i++) {
                    if (isScrollable(group.getContent()[i])) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A context that is not an IDisplayableActivity makes every layout count as non-scrollable, so
     * the content always gets wrapped.
     */
    private boolean isScrollable(WidgetLayout layout) {
        Context context = getBaseContext();
        if (context instanceof IDisplayableActivity) {
            return ((IDisplayableActivity) context).isWidgetScrollable(layout);
        } else {
            return false;
        }
    }

    /**
     * Parent's parent
     * 
     * @return The activity context, or the base context of a wrapping context.
     */
    protected Context getBaseContext() {
        // Views inflated with a ContextWrapper such as a themed context are unwrapped by one level
        // to reach the activity behind them.
        Context context = getContext();
        if (context instanceof Activity) {
            return context;
        } else if (context instanceof ContextWrapper) {
            return ((ContextWrapper) context).getBaseContext();
        } else {
            return context;
        }
    }
}
