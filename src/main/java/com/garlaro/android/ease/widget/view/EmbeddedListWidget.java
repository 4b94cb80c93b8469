/*
 * Builds a vertical list of rows, one for each ListLayoutData entry. Each row is made by resolving
 * the entry's widget layout through the activity's LayoutResolver, and each child view found by
 * tag is filled with its view data. A thin separator follows every row. Click and long-click
 * listeners look up their entry in mListData when tapped and run its action through the hosting
 * EASEActivity. setDisplayableUIGeneration must be called before setListData, because the
 * generation is read only while rows are being built.
 */
package com.garlaro.android.ease.widget.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.widgetlayout.ListLayoutData;
import com.garlaro.android.ease.data.fabric.widgetlayout.viewdata.WidgetLayoutData;
import com.garlaro.android.ease.data.layout.LayoutCollection;
import com.garlaro.android.ease.data.layout.LayoutResolver;

import pl.mobiparking.R;

public class EmbeddedListWidget extends LinearLayout {

    /**
     * Passed to the resolver for every row; null if the setter was never called.
     */
    private Types.UIGeneration mDisplayableUIGeneration;
    /**
     * The row listeners read from this field when tapped, using the index the row was built with.
     */
    private ListLayoutData[] mListData;
    private EASEActivity mContext;

    public EmbeddedListWidget(EASEActivity context) {
        super(context, null);
        mContext = context;
        setOrientation(LinearLayout.VERTICAL);
    }

    public void setDisplayableUIGeneration(Types.UIGeneration uiGeneration) {
        mDisplayableUIGeneration = uiGeneration;
    }

    public void setListData(ListLayoutData[] listData) {
        mListData = listData;
        // With null or empty data the view is left unchanged, including its visibility, and no
        // rows are added. New data replaces the rows of earlier data.
        if (listData != null && listData.length > 0) {
            // Rows and separators from earlier data are cleared before the new rows are added.
            removeAllViews();
            LayoutResolver resolver = mContext.getLayoutResolver();
            LayoutCollection collection = LayoutCollection.getInstance(mContext);
            for (int i = 0; i < listData.length; i ++) {
                // When resolving fails and returns null, that entry is skipped without a row or a
                // separator, so row positions can differ from data indexes.
                View embeddedWidgetView = resolver.resolveWidgetLayout(
                        collection.getWidgetLayout(listData[i].getWidgetLayoutId()),
                        1, false, false, mDisplayableUIGeneration);
                if (embeddedWidgetView != null) {
                    // Rows are made clickable and focusable so the listeners set below receive
                    // taps and focus.
                    embeddedWidgetView.setClickable(true);
                    embeddedWidgetView.setFocusable(true);
                    embeddedWidgetView.setBackgroundResource(R.drawable.standard_list_item_background);
                }
                if (embeddedWidgetView != null) {
                    for (WidgetLayoutData widgetLayoutData : listData[i].getListItemViewData()) {
                        if (widgetLayoutData != null) {
                            // Each view data entry is matched to the child whose tag equals its
                            // id; the lookup returns null when no child carries that tag.
                            View widgetView = embeddedWidgetView.findViewWithTag(widgetLayoutData.getId());
                            widgetLayoutData.fillViewWithData(getBaseContext(), widgetView);
                        }
                    }
                    // Anonymous listeners need a final copy of the loop index.
                    final int dataIndex = i;
                    embeddedWidgetView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ListLayoutData layoutData = mListData[dataIndex];
                            if (layoutData != null && layoutData.getOnClick() != null) {
                                mContext.executeAction(layoutData.getOnClick());
                            }
                        }
                    });
                    embeddedWidgetView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            ListLayoutData layoutData = mListData[dataIndex];
                            if (layoutData != null && layoutData.getOnLongClick() != null) {
                                mContext.executeAction(layoutData.getOnLongClick());
                                // Returning true consumes the long press so no click follows it;
                                // with no long-click action, false lets normal handling continue.
                                return true;
                            }
                            return false;
                        }
                    });
                    addView(embeddedWidgetView);
                    // A separator is added after every row, including the last one.
                    addView(generateSeparator(mContext));
                }
            }

            // The view becomes visible only after a non-empty array has been processed.
            setVisibility(View.VISIBLE);
        }
    }

    private View generateSeparator(Context context) {
        // Full width, with a height taken from a dimension resource and a solid colour.
        View separator = new View(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.small_list_divider_width));
        separator.setLayoutParams(params);
        separator.setBackgroundColor(ContextCompat.getColor(context, R.color.light_dim_color));
        return separator;
    }

    protected Context getBaseContext() {
        Context context = getContext();
        // An Activity is returned as is, and any other ContextWrapper is unwrapped one level; for
        // example, a theme wrapper around an activity yields that activity.
        if (context instanceof Activity) {
            return context;
        } else if (context instanceof ContextWrapper) {
            return ((ContextWrapper) context).getBaseContext();
        } else {
            return context;
        }
    }
}
