/*
 * Shows a list layout, looked up by id in DisplayableReader's cache, as a scrolling list whose
 * rows come either from static data on the layout or from ListDataManager data loaded in chunks
 * under the layout's data id. switchLayout and switchGeneratedLayout push the current layout id
 * and call moveToLayout, which copies grouping, sorting and selection-history settings, builds a
 * fresh adapter over prepared data and calls reload to request the first chunk. The inner adapter
 * tracks loading through its ListDataManager.ListDataAdapter callbacks, adds a trailing loading
 * row, requests further chunks when the last row is bound and schedules timed refreshes. Window
 * focus changes, the refresh handler and onBackPressed clean or reload data, and onBackPressed
 * pops the layout back stack.
 */
package com.garlaro.android.ease.widget.group;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.data.DisplayableReader;
import com.garlaro.android.ease.data.ListDataManager;
import com.garlaro.android.ease.data.ListSelectionHistoryCache;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.history.SelectionHistoryDescriptor;
import com.garlaro.android.ease.data.fabric.sorting.SortingDescriptor;
import com.garlaro.android.ease.data.fabric.widgetlayout.ListLayout;
import com.garlaro.android.ease.data.fabric.widgetlayout.ListLayoutData;
import com.garlaro.android.ease.data.fabric.widgetlayout.WidgetLayout;
import com.garlaro.android.ease.data.fabric.widgetlayout.viewdata.WidgetLayoutData;
import com.garlaro.android.ease.data.layout.LayoutCollection;
import com.garlaro.android.ease.data.layout.LayoutResolver;
import com.garlaro.android.ease.widget.ViewWidget;
import com.garlaro.android.ease.widget.layout.TabLayoutWidget;
import com.evtevex.android.activities.ScreenActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import pl.mobiparking.R;

public class ListLayoutWidget extends ListView implements ViewWidget.ManagingListViewAdapter {

    /**
     * While true, the adapter counts one extra trailing row and renders it as the loading item.
     */
    private boolean mLoadingMode;
    /**
     * Once true, getView stops requesting further chunks when the last row is bound.
     */
    private boolean mEndOfData;
    /**
     * True while the list is flinging; exposed to managed child widgets through isListBusy.
     */
    private boolean mListBusy;
    /**
     * Set when window focus is lost; it allows one clean of the list data when focus returns.
     */
    private boolean mAllowCleaning;

    private ListLayoutAdapter mAdapter;
    private ListLayout mListLayout;
    private String mGroupingSectionName;
    private Types.GroupingType mGroupingType;
    private SortingDescriptor[] mSorting;
    private SelectionHistoryDescriptor mSelectionHistoryDescriptor;

    /**
     * Ids of earlier layouts, popped by onBackPressed to return to them.
     */
    private Stack<String> mContentBackStack = new Stack<>();
    private LayoutCollection mLayoutCollection;

    /**
     * Posts automatic refresh runnables; finishLoadingData clears it before each scheduling, and
     * detaching clears it too.
     */
    private Handler mAutomaticRefreshHandler;

    private EASEActivity mContext;

    /**
     * Passed to the layout resolver when row views are built.
     */
    private Types.UIGeneration mDisplayableUIGeneration;

    public ListLayoutWidget(EASEActivity context) {
        super(context, null/*attrs*/);

        mContext = context;
        mLayoutCollection = LayoutCollection.getInstance(context);

        mAutomaticRefreshHandler = new Handler();

        // A transparent cache hint and selector leave row backgrounds to
        // standard_list_item_background, which getView sets per row.
        setCacheColorHint(Color.TRANSPARENT);
        setDivider(ContextCompat.getDrawable(getContext(), R.drawable.list_divider));
        setDividerHeight(getResources().getDimensionPixelSize(R.dimen.small_list_divider_width));
        setSelector(android.R.color.transparent);
        setOnScrollListener(mOnScrollListener);

        setItemsCanFocus(true);
    }

    public void setDisplayableUIGeneration(Types.UIGeneration uiGeneration) {
        mDisplayableUIGeneration = uiGeneration;
    }

    /**
     * SRC mode swaps the divider's own colors for the given color; with no divider the call does
     * nothing.
     */
    public void setSeparatorColor(int color) {
        if (getDivider() != null) {
            getDivider().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC));
        }
    }

    /**
     * Showing separators again restores the same dimension the constructor sets, not any earlier
     * custom height.
     */
    public void setHideSeparators(boolean hideSeparators) {
        if (hideSeparators) {
            setDividerHeight(0);
        } else {
            setDividerHeight(getResources().getDimensionPixelSize(R.dimen.small_list_divider_width));
        }
    }

    /**
     * Each id assignment registers the widget with the activity; the null check covers calls made
     * before the constructor has assigned mContext.
     */
    @Override
    public void setId(int id) {
        super.setId(id);

        if (mContext != null) {
            mContext.registerListLayoutWidget(this);
        }
    }

    /**
     * Dropping pending refresh runnables keeps them from reloading data after the view has left
     * the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        mAutomaticRefreshHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Wraps the ListView state in a Bundle together with the paging flags, the layout id and the
     * back stack; onRestoreInstanceState reads the same keys.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();

        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putBoolean("endOfData", mEndOfData);
        bundle.putBoolean("loadingMode", mLoadingMode);
        bundle.putBoolean("allowCleaning", mAllowCleaning);

        if (mListLayout != null) {
            bundle.putString("currentListLayoutId", mListLayout.getId());
        }
        if (mContentBackStack.size() > 0) {
            bundle.putStringArrayList("contentBackStack", new ArrayList<>(mContentBackStack));
        }
        bundle.putSerializable("displayableUIGeneration", mDisplayableUIGeneration);

        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;

            // Saved flags are applied only when no load is running, so a load already under way
            // keeps its own state; loading mode is never restored as true.
            if (!isInLoadingMode()) {
                mEndOfData = bundle.getBoolean("endOfData");
                mLoadingMode = false;
                mAllowCleaning = bundle.getBoolean("allowCleaning");
            }

            // Rebuilds the adapter for the saved layout before the ListView state is restored, so
            // the restored scroll position applies to real rows.
            moveToLayout(bundle.getString("currentListLayoutId"));

            // The saved stack is appended to whatever the stack already holds, oldest id first, so
            // pop returns the most recent one.
            ArrayList<String> backStack = bundle.getStringArrayList("contentBackStack");
            if (backStack != null) {
                mContentBackStack.addAll(backStack);
            }

            super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    public boolean isInLoadingMode() {
        return mLoadingMode;
    }

    // Returns the context itself when it is an Activity, otherwise unwraps one ContextWrapper level.
    protected Context getBaseContext() {
        Context baseContext = getContext();

        if (baseContext instanceof Activity) {
            return baseContext;
        }

        if (baseContext instanceof ContextWrapper) {
            return ((ContextWrapper) baseContext).getBaseContext();
        }

        return baseContext;
    }

    /**
     * Pushes the current id even when layoutId is the same, in which case moveToLayout changes
     * nothing but one back press is still needed to leave.
     */
    public void switchLayout(String layoutId) {
        if (mListLayout != null) {
            mContentBackStack.push(mListLayout.getId());
        }

        moveToLayout(layoutId);
    }

    public void switchGeneratedLayout(String layoutId) {
        if (mListLayout != null) {
            mContentBackStack.push(mListLayout.getId());
        }

        moveToLayout(layoutId);
    }

    /**
     * Needs a current layout. For data-id layouts, a chunk is requested only when forced or the
     * list is empty, and only when no load is running unless requestInLoadingMode allows it; for
     * static-data layouts a forced call rebuilds the adapter instead.
     */
    public void reload(boolean forceReload, boolean requestInLoadingMode) {
        if (mListLayout.getDataId() != null) {
            if (mContext != null) {
                ListDataManager listDataManager = mContext.getListDataManager();

                // Example: forceReload false with 12 cached items requests nothing; forceReload
                // false with 0 items and not loading requests the first chunk.
                if ((forceReload || listDataManager.getListDataSize(mListLayout.getDataId()) == 0)
                        && (!isInLoadingMode() || requestInLoadingMode)) {

                    listDataManager.loadNextChunk(mListLayout.getDataId(), getId(),
                            (String) getTag(), mSelectionHistoryDescriptor,
                            mGroupingType, mGroupingSectionName, mSorting);
                }
            }
        } else if (mListLayout.getData() != null) {
            // Passing forceReload through makes moveToLayout rebuild even though the id matches;
            // reload(false, false) from inside moveToLayout lands here without rebuilding again.
            moveToLayout(mListLayout.getId(), forceReload);
        }
    }

    @Override
    public boolean isListBusy() {
        return mListBusy;
    }

    private boolean moveToLayout(String layoutId) {
        return moveToLayout(layoutId, false);
    }

    /**
     * Returns true only when a cached layout was found and installed; an unknown id leaves the
     * current layout, adapter and listeners unchanged.
     */
    private boolean moveToLayout(String layoutId, boolean forceReload) {
        // A matching id without forceReload is a no-op, so repeated calls for the shown layout
        // keep its adapter and scroll position.
        if (mListLayout == null || !mListLayout.getId().equals(layoutId) || forceReload) {
            ListLayout listLayout = DisplayableReader.getCachedListLayout(layoutId);

            if (listLayout != null) {
                // Each setting is replaced only when the new layout defines it, so a layout
                // without sorting keeps the sorting of the previous one.
                if (listLayout.getGroupingType() != null) {
                    mGroupingType = listLayout.getGroupingType();
                }

                if (listLayout.getGroupingSectionName() != null) {
                    mGroupingSectionName = listLayout.getGroupingSectionName();
                }

                if (listLayout.getSorting() != null) {
                    mSorting = listLayout.getSorting();
                }

                if (listLayout.getSelectionHistory() != null) {
                    mSelectionHistoryDescriptor = listLayout.getSelectionHistory();
                }

                mListLayout = listLayout;

                // A new adapter also starts with an empty handled-data set and empty view-type
                // map.
                mAdapter = new ListLayoutAdapter();

                ListDataManager listDataManager = mContext.getListDataManager();
                // Data is prepared from the layout's static rows with the current tag, history,
                // grouping and sorting settings; the adapter uses this list in preference to the
                // data manager when it is not null.
                List<ListLayoutData> processedData = listDataManager.prepareData((String) getTag(),
                        mSelectionHistoryDescriptor,
                        mGroupingType, mGroupingSectionName, mSorting,
                        mListLayout.getData());

                mAdapter.setProcessedData(processedData);

                setAdapter(mAdapter);

                // Requests the first chunk when the data id has no cached items yet.
                reload(false, false);

                setOnItemClickListener(mOnItemClickListener);
                setOnItemLongClickListener(mOnItemLongClickListener);

                return true;
            }
        }

        return false;
    }

    private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Only the start and end of a fling toggle the busy flag; ordinary touch scrolling
            // leaves it false.
            if (mListBusy) {
                // When a fling ends, refreshing the adapter binds the visible rows again with the
                // flag now false.
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    mListBusy = false;

                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            } else {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    mListBusy = true;
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mAdapter != null) {
                ListLayoutData messageItem = (ListLayoutData) mAdapter.getItem(position);
                if (messageItem != null && messageItem.getOnClick() != null
                        && mContext != null) {

                    // The choice is recorded under this widget's tag, and only for layouts that
                    // carry a selection-history descriptor.
                    if (mSelectionHistoryDescriptor != null) {
                        ListSelectionHistoryCache.getInstance(mContext).addNewChoice((String) getTag(), messageItem);
                    }

                    mContext.executeAction(messageItem.getOnClick());
                }
            }
        }
    };

    /**
     * Returns true only when a long-click action ran; otherwise the long press is left unconsumed.
     */
    private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long l) {
            if (mAdapter != null) {
                ListLayoutData messageItem = (ListLayoutData) mAdapter.getItem(position);
                if (messageItem != null && messageItem.getOnLongClick() != null
                        && mContext != null) {

                    mContext.executeAction(messageItem.getOnLongClick());
                    return true;
                }
            }

            return false;
        }
    };

    /**
     * Only dynamic layouts backed by a data id react to focus; losing focus just allows one clean.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        if (mListLayout != null && mListLayout.getDataId() != null
                && mListLayout.isDynamic()) {

            if (hasWindowFocus) {
                if (mContext != null) {
                    ListDataManager listDataManager = mContext.getListDataManager();

                    // Keep-content layouts keep showing the old rows, mark results to be wiped
                    // once the next load arrives, and force a reload.
                    if (mListLayout.isLoadingKeepContent()) {
                        mEndOfData = false;
                        listDataManager.wipeResultsAfterLoad(mListLayout.getDataId());
                    } else if (mAllowCleaning) {
                        mEndOfData = false;
                        listDataManager.clean(mListLayout.getDataId());

                        mAdapter.notifyDataSetChanged();

                        mAllowCleaning = false;
                    }

                    reload(mListLayout.isLoadingKeepContent(), false);
                }
            } else {
                mAllowCleaning = true;
            }
        }
    }

    /**
     * nextUpdateTime is an absolute time in milliseconds; a time not after now, or a layout that
     * is not dynamic, schedules nothing.
     */
    private void scheduleAutomaticRefresh(long nextUpdateTime) {
        long currentTime = System.currentTimeMillis();

        // Example: finishLoadingData with a delay of 30000 passes now plus 30000, giving a post
        // about 30 seconds ahead; a delay of 0 gives a time not after now, so no refresh is
        // posted.
        if (mListLayout.isDynamic() && nextUpdateTime > currentTime) {
            mAutomaticRefreshHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mContext != null) {
                        ListDataManager listDataManager = mContext.getListDataManager();

                        mEndOfData = false;

                        // Mirrors the focus-regain path, except the clean happens on every tick
                        // without needing mAllowCleaning.
                        if (mListLayout.isLoadingKeepContent()) {
                            listDataManager.wipeResultsAfterLoad(mListLayout.getDataId());
                        } else {
                            listDataManager.clean(mListLayout.getDataId());

                            mAdapter.notifyDataSetChanged();
                        }
                    }

                    reload(mListLayout.isLoadingKeepContent(), false);
                }
            }, nextUpdateTime - currentTime);
        }
    }

    /**
     * True when no tabs view pager is in the window; with one, true only when its parent is a
     * TabLayoutWidget whose current page holds a view tagged like this widget.
     */
    private boolean isInActiveView() {
        View rootView = getRootView().getRootView();
        ViewPager tabsViewPager = rootView.findViewById(R.id.tabs_view_pager);

        if (tabsViewPager != null) {
            ViewParent parent = tabsViewPager.getParent();

            // A tabs pager whose parent is not a TabLayoutWidget counts as inactive.
            if (parent instanceof TabLayoutWidget) {
                TabLayoutWidget tabLayoutWidget = (TabLayoutWidget) parent;
                View currentView = tabLayoutWidget.getCurrentView();

                if (currentView != null && currentView.findViewWithTag(getTag()) != null) {
                    return true;
                }
            }

            return false;
        }

        return true;
    }

    /**
     * Cleans this list's data and pending requests, then returns to the previous layout if any.
     *
     * @return True when handled back action
     */
    public boolean onBackPressed() {
        // Lists on hidden tabs ignore the press so only the visible list reacts.
        if (isInActiveView()) {
            if (mContext != null) {
                ListDataManager listDataManager = mContext.getListDataManager();
                // Data is cleaned under both the data id and the layout id, and every pending
                // request of the sender is cancelled, before the back stack is checked.
                listDataManager.clean(mListLayout.getDataId());
                listDataManager.clean(mListLayout.getId());

                mContext.getRequestSender().cancelAll();

                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }

            // With an empty stack the data is still cleaned but false is returned, leaving the
            // press to the caller.
            if (!mContentBackStack.isEmpty()) {
                return moveToLayout(mContentBackStack.pop());
            }
        }

        return false;
    }

    /**
     * Serves rows from the prepared list, the data manager or the layout's static array, in that
     * order, and receives load start and finish callbacks from ListDataManager.
     */
    private class ListLayoutAdapter extends BaseAdapter
            implements ListDataManager.ListDataAdapter {

        private int mLastViewType;

        /**
         * Objects recorded by managed row widgets; it lasts as long as this adapter, so
         * moveToLayout resets it.
         */
        private Set<Object> mHandledData = new HashSet<>();

        /**
         * Maps each widget layout id to a view type so recycled views are only reused for rows of
         * the same layout.
         */
        private HashMap<String, Integer> mWidgetLayoutIdToViewType = new HashMap<>();

        private List<ListLayoutData> mProcessedData;

        @Override
        public int getCount() {
            // Example: 20 data rows while loading gives 21, the last being the loading row.
            int size = mLoadingMode ? 1 : 0;

            if (mProcessedData != null) {
                size += mProcessedData.size();
            } else if (mListLayout.getDataId() != null && mContext != null) {
                size += mContext.getListDataManager().getListDataSize(mListLayout.getDataId());
            } else if (mListLayout.getData() != null) {
                size += mListLayout.getData().length;
            }

            return size;
        }

        @Override
        public Object getItem(int position) {
            // The loading row is always the last position while loading mode is on.
            if (mLoadingMode && position == getCount() - 1) {
                return null;
            } else if (mProcessedData != null) {
                return mProcessedData.get(position);
            } else if (mListLayout.getDataId() != null && mContext != null) {
                return mContext.getListDataManager().getItemData(mListLayout.getDataId(), position);
            } else if (mListLayout.getData() != null) {
                return mListLayout.getData()[position];
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getViewTypeCount() {
            // One type per widget layout plus extra types; the loading row takes the count plus
            // two.
            return mListLayout.getWidgetLayoutsCount() + /*extra views*/3;
        }

        @Override
        public int getItemViewType(int position) {
            if (mLoadingMode && position == getCount() - 1) {
                return mListLayout.getWidgetLayoutsCount() + 2;
            }

            ListLayoutData data = (ListLayoutData) getItem(position);

            // Ids get view types in the order first seen, starting at 0; rows with null data also
            // get 0.
            return (data != null) ? registerWidgetLayoutId(data.getWidgetLayoutId()) : 0;
        }

        /**
         * Lets ListView consult isEnabled per row, which turns off section header rows.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            ListLayoutData data = (ListLayoutData) getItem(position);
            if (data != null) {
                String widgetLayoutId = data.getWidgetLayoutId();

                // Section header rows are disabled, so they take no clicks or selection.
                if ("com.garlaro.android.ease.data.layout.SPECIAL_SECTION_LIST_LAYOUT_WIDGET_ID".equals(widgetLayoutId)
                        || "com.garlaro.android.ease.data.layout.SPECIAL_SECTION_ALPHA_LIST_LAYOUT_WIDGET_ID".equals(widgetLayoutId)) {
                    return false;
                }
            }

            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            ListLayoutData data = (ListLayoutData) getItem(position);

            if (data != null) {
                // Binding the last data row requests the next chunk, which makes the list page
                // while scrolling; the loading row has null data and never triggers this.
                if (!mEndOfData && mListLayout.getDataId() != null &&
                        position == getCount() - 1) {
                    mContext.getListDataManager().loadNextChunk(mListLayout.getDataId(), getId(),
                            (String) getTag(), mSelectionHistoryDescriptor, mGroupingType,
                            mGroupingSectionName,
                            mSorting);
                }

                // A recycled view is reused as is, relying on matching view types; new views come
                // from the widget layout or, for section ids without one, from the built-in
                // section layouts.
                if (view == null) {
                    LayoutResolver layoutResolver = mContext.getLayoutResolver();

                    WidgetLayout widgetLayout = mLayoutCollection.getWidgetLayout(data
                            .getWidgetLayoutId());

                    if (widgetLayout != null) {
                        view = layoutResolver.resolveWidgetLayout(
                                widgetLayout, /*layoutViewType*/1,
                                        /*inflate*/true, /*keepConfiguration*/false,
                                mDisplayableUIGeneration);
                    } else {
                        LayoutInflater inflater = LayoutInflater.from(mContext);

                        if ("com.garlaro.android.ease.data.layout.SPECIAL_SECTION_LIST_LAYOUT_WIDGET_ID".equals(data.getWidgetLayoutId())) {
                            view = inflater.inflate(R.layout.section_list_item, parent, false);
                        } else if ("com.garlaro.android.ease.data.layout.SPECIAL_SECTION_ALPHA_LIST_LAYOUT_WIDGET_ID".equals(data.getWidgetLayoutId())) {
                            view = inflater.inflate(R.layout.section_alpha_list_item, parent, false);
                        }
                    }
                }

                if (view != null) {
                    WidgetLayoutData[] listItemViewData = data.getListItemViewData();

                    if (listItemViewData != null) {
                        // Each entry fills the child view tagged with its id; null entries are
                        // skipped.
                        for (WidgetLayoutData widgetLayoutData : listItemViewData) {
                            if (widgetLayoutData != null) {
                                View matchingView = view.findViewWithTag(widgetLayoutData.getId());

                                // Managed child widgets get this adapter and list so they can
                                // record handled data and read the busy flag.
                                if (matchingView instanceof ViewWidget) {
                                    ((ViewWidget) matchingView)
                                            .setManagedByAdapter(this, ListLayoutWidget.this);
                                }

                                // The unwrapped base context is passed rather than the widget's
                                // own context.
                                widgetLayoutData.fillViewWithData(getBaseContext(), matchingView, true);
                            }
                        }
                    } else {
                        if ("com.garlaro.android.ease.data.layout.SPECIAL_SECTION_LIST_LAYOUT_WIDGET_ID".equals(data.getWidgetLayoutId())
                                || "com.garlaro.android.ease.data.layout.SPECIAL_SECTION_ALPHA_LIST_LAYOUT_WIDGET_ID".equals(data.getWidgetLayoutId())) {
                            TextView nameTextView = (TextView) view.findViewById(R.id.name);

                            if (nameTextView != null) {
                                nameTextView.setText(data.getName());
                            }
                        }
                    }

                    // Rows with neither click nor long-click action get no background, so they
                    // show no press feedback.
                    if (data.getOnClick() == null && data.getOnLongClick() == null) {
                        view.setBackgroundResource(0);
                    } else {
                        view.setBackgroundResource(R.drawable.standard_list_item_background);
                    }
                }

                if (view != null) {
                    // The first row hides its top spacer; recycled views get it shown again at
                    // other positions.
                    View topSpacerView = view.findViewById(R.id.top_spacer);

                    if (topSpacerView != null) {
                        if (position == 0) {
                            topSpacerView.setVisibility(View.GONE);
                        } else {
                            topSpacerView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else {
                // The loading item is inflated only when nothing was recycled; a recycled loading
                // view is reused.
                if (mLoadingMode && view == null) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    view = inflater.inflate(R.layout.loading_list_data_item, parent, false);
                }
            }

            // Any row that produced no view falls back to an empty full-width view, so getView
            // never returns null.
            if (view == null) {
                view = new View(mContext);
                view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT));
            }

            return view;
        }

        @Override
        public void startLoadingData() {
            // Keep-content layouts show the activity's refresh progress instead of adding the
            // loading row.
            if (mListLayout.isLoadingKeepContent()) {
                if (mContext instanceof ScreenActivity) {
                    ((ScreenActivity) mContext).showRefreshProgress();
                }
            } else {
                mLoadingMode = true;
                notifyDataSetChanged();
            }
        }

        @Override
        public void finishLoadingData(boolean endOfData, long nextUpdateTime) {
            // The end-of-data flag is stored for both loading styles before the refresh is
            // rescheduled.
            mEndOfData = endOfData;

            if (mListLayout.isLoadingKeepContent()) {
                if (mContext instanceof ScreenActivity) {
                    ((ScreenActivity) mContext).hideRefreshProgress();
                }
            } else {
                mLoadingMode = false;
            }

            // Clearing first leaves at most one refresh pending; nextUpdateTime is a relative
            // delay turned into an absolute time here.
            mAutomaticRefreshHandler.removeCallbacksAndMessages(null);
            scheduleAutomaticRefresh(System.currentTimeMillis() + nextUpdateTime);

            notifyDataSetChanged();
        }

        /**
         * Returns the stored type for a known id, or assigns the next counter value and then
         * increments it.
         */
        private int registerWidgetLayoutId(String widgetLayoutId) {
            Integer viewType = mWidgetLayoutIdToViewType.get(widgetLayoutId);

            if (viewType == null) {
                mWidgetLayoutIdToViewType.put(widgetLayoutId, mLastViewType);
                return mLastViewType++;
            } else {
                return viewType;
            }
        }

        private void setProcessedData(List<ListLayoutData> processedData) {
            mProcessedData = processedData;
        }

        @Override
        public void putHandledData(Object data) {
            mHandledData.add(data);
        }

        @Override
        public boolean hasHandledData(Object data) {
            return mHandledData.contains(data);
        }
    }
}
