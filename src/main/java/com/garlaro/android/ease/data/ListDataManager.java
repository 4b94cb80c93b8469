/*
 * Keeps list rows per data id in memory, loads them from the server in pages of DATA_CHUNK_SIZE
 * and serves them to list adapters by position. Several maps keyed by data id hold the shared
 * state: the held rows, the current search query, a wipe flag, an in-flight flag and the count of
 * server rows that sets the next page offset. loadNextChunk binds a response listener and sends
 * the request; the listener parses the reply on a background executor, shapes it through
 * prepareData, then merges it on the main thread and tells the adapter. The two search methods
 * either send the query to the server under a prefixed data id or filter a given array locally.
 * singleSyncSearch blocks its caller until a reply arrives.
 */
package com.garlaro.android.ease.data;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.analytics.LogAnalyticsResolver;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.action.Action;
import com.garlaro.android.ease.data.fabric.history.SelectionHistoryDescriptor;
import com.garlaro.android.ease.data.fabric.sorting.AlphabeticalSorting;
import com.garlaro.android.ease.data.fabric.sorting.GeoSorting;
import com.garlaro.android.ease.data.fabric.sorting.SortingDescriptor;
import com.garlaro.android.ease.data.fabric.widgetlayout.ListLayout;
import com.garlaro.android.ease.data.fabric.widgetlayout.ListLayoutData;
import com.garlaro.android.ease.net.Request;
import com.garlaro.android.ease.net.apiclient.ApiConnector;
import com.garlaro.android.ease.net.apiclient.ErrorResponse;
import com.garlaro.android.ease.net.apiclient.ResponseListener;
import com.garlaro.android.ease.net.apiclient.SuccessResponse;
import com.garlaro.android.ease.utils.ExecutorProvider;
import com.garlaro.android.ease.utils.GeoUtils;
import com.garlaro.android.ease.widget.group.ListLayoutWidget;
import com.evtevex.android.activities.ScreenActivity;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

import pl.mobiparking.R;

public class ListDataManager {

    /**
     * Page size sent with each request; finishLoadingData reports end of data when a prepared
     * chunk has fewer rows than this.
     */
    public final static int DATA_CHUNK_SIZE = 15;

    /**
     * Used for view lookup, the API connector, permissions and strings; setBaseActivity must run
     * before any search or load, since those call it without a null check.
     */
    private EASEActivity mEaseActivity;

    /**
     * Main data storage
     */
    private HashMap<String, ArrayList<ListLayoutData>> mListLayoutsMap = new HashMap<String, ArrayList<ListLayoutData>>();

    /**
     * Stores current search query for specific data id. Queries id generated same way as data id but with search
     * prefix.
     */
    private HashMap<String, String> mSearchQueriesMap = new HashMap<String, String>();

    /**
     * Stores wipe results flag for specific data id.
     */
    private HashMap<String, Boolean> mWipeResults = new HashMap<String, Boolean>();

    /**
     * Indicates whether there is ongoing load request, used to prevent unexpected loads.
     */
    private HashMap<String, Boolean> mLoadingResults = new HashMap<String, Boolean>();

    /**
     * Number of rows received from the server for specific data id, used as the paging offset.
     */
    private HashMap<String, Integer> mServerItemsCount = new HashMap<String, Integer>();

    /**
     * Observer used to wait for results of a synchronous search.
     */
    private final Object mSyncSearchObserver = new Object();

    /**
     * Runs tasks on main thread.
     */
    private Executor mMainThreadPoster = new Executor() {

        // Bound to the main looper, so each posted runnable runs on the UI thread whatever thread
        // calls execute.
        private Handler mResponseHandler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable runnable) {
            mResponseHandler.post(runnable);
        }
    };

    /**
     * Data id prefix used to detect search queries.
     */
    private static final String SEARCH_ID_PREFIX = "__search_";

    public void setBaseActivity(EASEActivity activity) {
        mEaseActivity = activity;
    }

    /**
     * Drops all state for the id, so the next loadNextChunk starts at offset 0 with no wipe or
     * loading flag. Search queries are stored under the prefixed id, so only calling this with
     * that prefixed id removes a query. A null id does nothing.
     */
    public void clean(String dataId) {
        if (dataId != null) {
            mSearchQueriesMap.remove(dataId);
            mListLayoutsMap.remove(dataId);
            mWipeResults.remove(dataId);
            mLoadingResults.remove(dataId);
            mServerItemsCount.remove(dataId);
        }
    }

    /**
     * Afterwards loadNextChunk no longer returns early for any id because of an in-flight flag; a
     * request still in flight sets its flag back to false when it ends.
     */
    public void cleanLoadingResults() {
        mLoadingResults.clear();
    }

    /**
     * The next loadNextChunk for this id requests offset 0, and the chunk that comes back replaces
     * the held rows instead of adding to them.
     */
    public void wipeResultsAfterLoad(String dataId) {
        if (dataId != null)
            mWipeResults.put(dataId, Boolean.TRUE);
    }

    /**
     * Server-side search: a query of two or more characters sends later chunk loads through a
     * generated layout whose data id carries the search prefix. A null query does nothing, and a
     * query of length 0 or 1 that differs from the stored one calls onBackPressed on the widget.
     */
    public void search(String query, String widgetId, String dataId, boolean force) {
        if (query != null && query.length() > 1) {
            if (widgetId != null) {
                // Example: dataId "cities" and widgetId "w1" give the layout id
                // "__search_cities_w1" and the data id "__search_cities".
                String id = SEARCH_ID_PREFIX + dataId + "_" + widgetId;
                String searchDataId = SEARCH_ID_PREFIX + dataId;

                ListLayoutWidget listLayoutWidget =
                        (ListLayoutWidget) mEaseActivity.findViewById(EASEActivity.convertStringToWidgetViewId(widgetId));

                String prevQuery = mSearchQueriesMap.get(searchDataId);
                // First query for this data id: registers a one-layout ListLayout bound to the
                // prefixed data id and switches the widget to it. The query is stored before the
                // switch, so any loadNextChunk for that id can read it.
                if (prevQuery == null) {
                    ListLayout searchLayout = new ListLayout();
                    searchLayout.setDataId(searchDataId);
                    searchLayout.setId(id);
                    searchLayout.setWidgetLayoutsCount(1);

                    DisplayableReader.registerListLayout(searchLayout);

                    mSearchQueriesMap.put(searchDataId, query);

                    listLayoutWidget.switchGeneratedLayout(searchLayout.getId());
                } else if (!query.equals(prevQuery) || force) {
                    mSearchQueriesMap.put(searchDataId, query);
                    Boolean loading = mLoadingResults.get(searchDataId);

                    if (loading == null || !loading) {
                        // Wipe is set first so the reloaded first chunk replaces the previous
                        // query's rows.
                        mWipeResults.put(searchDataId, true);
                        listLayoutWidget.reload(true, true);
                    }
                }
            }
        } else {
            // A query that is not null but is one character or empty leaves search mode; the
            // stored query is left as it is.
            String prevQuery = mSearchQueriesMap.get(SEARCH_ID_PREFIX + dataId);
            if (query != null && !query.equals(prevQuery)) {
                ListLayoutWidget listLayoutWidget =
                        (ListLayoutWidget) mEaseActivity.findViewById(EASEActivity.convertStringToWidgetViewId(widgetId));
                if (listLayoutWidget != null) {
                    listLayoutWidget.onBackPressed();
                }
            }
        }
    }

    /**
     * Local search over a given array: filtering runs on the background executor and widget calls
     * are posted to the main thread. A row matches when its prepared name starts with the prepared
     * query, e.g. query "Łódź" becomes "lodz" and matches "Lodz Kaliska".
     */
    public void search(final String query, final String widgetId, final ListLayoutData[] data) {
        if (query != null && query.length() > 1 && data != null) {
            if (widgetId != null) {
                ExecutorProvider.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Both ids have the same value here, e.g. widget "w1" gives
                        // "__search__w1", since the prefix already ends with an underscore.
                        final String id = SEARCH_ID_PREFIX + "_" + widgetId;
                        final String searchDataId = SEARCH_ID_PREFIX + "_" + widgetId;

                        final ListLayoutWidget listLayoutWidget =
                                (ListLayoutWidget) mEaseActivity.findViewById(EASEActivity.convertStringToWidgetViewId(widgetId));

                        final String queryString = prepareSearchString(query);

                        // Rows that are null or have no name are skipped and never match.
                        List<ListLayoutData> matchingLayoutData = new ArrayList<>();
                        for (ListLayoutData layoutData : data) {
                            if (layoutData != null && layoutData.getName() != null) {
                                String itemName = prepareSearchString(layoutData.getName());
                                if (itemName.startsWith(queryString)) matchingLayoutData.add(layoutData);
                            }
                        }

                        final ListLayoutData[] dataToDisplay =
                                matchingLayoutData.toArray(new ListLayoutData[matchingLayoutData.size()]);

                        String prevQuery = mSearchQueriesMap.get(searchDataId);
                        // First query for this widget: the generated layout carries the filtered
                        // rows directly and has no data id, and it is registered before the switch
                        // posted to the main thread.
                        if (prevQuery == null) {
                            final ListLayout searchLayout = new ListLayout();
                            searchLayout.setData(dataToDisplay);
                            searchLayout.setId(id);
                            searchLayout.setWidgetLayoutsCount(1);

                            DisplayableReader.registerListLayout(searchLayout);

                            mSearchQueriesMap.put(searchDataId, query);

                            mMainThreadPoster.execute(new Runnable() {
                                @Override
                                public void run() {
                                    listLayoutWidget.switchGeneratedLayout(searchLayout.getId());
                                }
                            });
                        } else {
                            // Later queries overwrite the cached layout's rows in place, even when
                            // the query text is unchanged; a reload is posted only when the text
                            // changed.
                            ListLayout layout = DisplayableReader.getCachedListLayout(id);
                            layout.setData(dataToDisplay);

                            prevQuery = mSearchQueriesMap.get(searchDataId);
                            if (!query.equals(prevQuery)) {
                                mSearchQueriesMap.put(searchDataId, query);
                                mMainThreadPoster.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The loading flag is read when the posted runnable runs
                                        // on the main thread, not when the filter finished.
                                        Boolean loading = mLoadingResults.get(searchDataId);
                                        if (loading == null || !loading) listLayoutWidget.reload(true, false);
                                    }
                                });
                            }
                        }

                    }
                });
            }
        } else {
            // Same key as searchDataId in the branch above, so only a query that differs from the
            // stored one leaves search mode.
            String prevQuery = mSearchQueriesMap.get(SEARCH_ID_PREFIX + "_" + widgetId);
            if (query != null && !query.equals(prevQuery)) {
                ListLayoutWidget listLayoutWidget =
                        (ListLayoutWidget) mEaseActivity.findViewById(EASEActivity.convertStringToWidgetViewId(widgetId));
                if (listLayoutWidget != null) {
                    listLayoutWidget.onBackPressed();
                }
            }
        }
    }

    /**
     * Lowercases with the default locale, then folds the listed letters to plain ones, e.g. "Żółć"
     * becomes "zolc". str must not be null.
     */
    public static String prepareSearchString(String str) {
        String preparedItem = str.toLowerCase(Locale.getDefault());
        preparedItem = preparedItem.replace('ą', 'a');
        preparedItem = preparedItem.replace('ć', 'c');
        preparedItem = preparedItem.replace('ę', 'e');
        preparedItem = preparedItem.replace('ł', 'l');
        preparedItem = preparedItem.replace('ń', 'n');
        preparedItem = preparedItem.replace('ó', 'o');
        preparedItem = preparedItem.replace('ś', 's');
        // A character class maps both letters to "z" in one pass.
        preparedItem = preparedItem.replaceAll("[żź]", "z");
        return preparedItem;
    }

    /**
     * Sends one search request and waits for its reply on the calling thread. Returns the parsed
     * "items" array, or null for a null query, an error reply, a missing "items" node, a parse
     * failure or an interrupt. Start and count are both sent as 0.
     */
    public ListLayoutData[] singleSyncSearch(String query, String dataId) {
        ListLayoutData[] listLayoutData = null;
        if (query != null) {
            // One-element arrays let the listener hand values to the waiting thread. responseBody
            // is written before the synchronized block and read only after the wait regains the
            // same monitor, so the waiting thread sees the write.
            final JsonNode[] responseBody = new JsonNode[1];
            final boolean[] responded = new boolean[1];
            ResponseListener responseListener = new ResponseListener() {
                @Override
                public void onSuccess(Request request, SuccessResponse response, int responseCode) {
                    LogAnalyticsResolver.getInstance().logSuccessfulResponse(mEaseActivity, responseCode);

                    if (mEaseActivity instanceof ScreenActivity) ((ScreenActivity) mEaseActivity).applyAccountAmount(false);

                    // Only the "items" node is kept; any other part of the reply is dropped.
                    responseBody[0] = response.getResponseBody().get("items");
                    synchronized (mSyncSearchObserver) {
                        responded[0] = true;
                        mSyncSearchObserver.notifyAll();
                    }
                }

                @Override
                public void onError(Request request, ErrorResponse response, int responseCode, boolean shouldExecuteDefaultAction) {
                    LogAnalyticsResolver.getInstance().logBasicFailureResponse(mEaseActivity, response, responseCode);

                    synchronized (mSyncSearchObserver) {
                        responded[0] = true;
                        mSyncSearchObserver.notifyAll();
                    }
                }
            };

            Types.Permission permission = mEaseActivity.getDisplayablePermission();
            String displayableServerName = mEaseActivity.getDisplayableServerName();

            // base response listener id for list data requests
            int requestId;
            // The listener id is offset by the absolute hash of the data id, e.g. a hash of -7
            // gives the base id plus 7.
            if (dataId != null)
                requestId = ApiConnector.LIST_DATA_MANAGER_RESPONSE_LISTENER_ID + Math.abs(dataId.hashCode());
            else
                requestId = ApiConnector.LIST_DATA_MANAGER_RESPONSE_LISTENER_ID;

            // The listener is bound before the request is sent, so even an immediate reply finds
            // it.
            mEaseActivity.getApiConnector().bindResponseListener(requestId, responseListener);
            mEaseActivity.getApiConnector().getListData(dataId, 0, 0, query, permission, displayableServerName, null, requestId);

            try {
                synchronized (mSyncSearchObserver) {
                    // Blocks the calling thread until either listener calls notifyAll; this method
                    // must not run on the thread that delivers responses, or it waits forever. A
                    // response that arrives before this wait starts is seen through the flag.
                    while (!responded[0]) mSyncSearchObserver.wait();
                    // responseBody stays null after an error reply; a conversion failure is
                    // printed and leaves the result null.
                    if (responseBody[0] != null) {
                        try {
                            listLayoutData = JsonMapperProvider.getJsonMapper()
                                    .convertValue(responseBody[0], new TypeReference<ListLayoutData[]>() {
                                    });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        return listLayoutData;
    }

    /**
     * Loads the next page for a data id into mListLayoutsMap. At most one load per id runs at a
     * time; the in-flight flag is cleared when the chunk is merged or when the request fails. For
     * prefixed search ids the server gets the plain data id together with the stored query.
     */
    public void loadNextChunk(
            final String dataId,
            final int listLayoutWidgetId,
            final String itemLayout,
            final SelectionHistoryDescriptor selectionHistoryDescriptor,
            final Types.GroupingType groupingType,
            final String oddElementsSectionName,
            final SortingDescriptor[] sortings) {

        Boolean loading = mLoadingResults.get(dataId);
        // A call while a load for the same id is in flight returns without sending anything.
        if (loading != null && loading) return;

        mLoadingResults.put(dataId, true);

        final ListDataAdapter listDataAdapter = assertListDataAdapter(listLayoutWidgetId);
        // The adapter is told before the request goes out; finishLoadingData pairs with this on
        // success and on error.
        if (listDataAdapter != null) listDataAdapter.startLoadingData();

        // Paging goes on after the rows the server sent; the section and copied history or geo rows
        // that prepareData adds to the held list are not part of the server's data set.
        Integer serverCount = mServerItemsCount.get(dataId);
        // Example: after two full chunks of 15 server rows the offset is 30, even if the held list
        // has more entries because of header rows.
        final int start = serverCount != null ? serverCount : 0;

        String query = null;
        String localDataId = null;
        // Example: "__search_cities" gives the server data id "cities" and the query stored for
        // "__search_cities".
        if (dataId.startsWith(SEARCH_ID_PREFIX)) {
            localDataId = dataId.substring(SEARCH_ID_PREFIX.length());
            query = mSearchQueriesMap.get(dataId);
        }
        final String searchQuery = query;

        // This value only picks offset 0 for the request; the merge step reads the flag again, so
        // a wipe requested while the request runs still clears the held rows.
        boolean wipe = mWipeResults.get(dataId) != null && mWipeResults.get(dataId);
        // The history and geo sections and the section headers head the whole list, so only its
        // first chunk gets them; a later chunk is only sorted and grouped.
        final boolean firstChunk = wipe || start == 0;

        ResponseListener responseListener = new ResponseListener() {

            // Carries the parsed, then prepared, rows from the worker runnable to the main-thread
            // merge.
            private List<ListLayoutData> dataToAdd = null;

            @Override
            public void onSuccess(Request request, SuccessResponse response, int responseCode) {
                if (mEaseActivity instanceof ScreenActivity) ((ScreenActivity) mEaseActivity).applyAccountAmount(false);

                LogAnalyticsResolver.getInstance().logSuccessfulResponse(mEaseActivity, responseCode);

                ExecutorProvider.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        // One-element arrays carry values out of the try block into the posted
                        // runnable, which can only capture effectively final variables.
                        final int[] chunkLength = new int[1];
                        final long[] cacheInterval = new long[1];

                        final Action[] onListDataChanged = new Action[1];
                        final int[] serverItems = new int[1];

                        try {
                            JsonNode items = response.getResponseBody().get("items");

                            // Passed to the adapter as the cache interval; stays 0 when the reply
                            // has no such field.
                            if (response.getResponseBody().has("expirationInterval")) {
                                cacheInterval[0] = response.getResponseBody().get("expirationInterval").asLong();
                            }

                            if (response.getResponseBody().has("onListDataChanged")) {
                                try {
                                    // An action that fails to convert is ignored; the null that
                                    // remains is still passed to executeAction later.
                                    onListDataChanged[0] = JsonMapperProvider.getJsonMapper().convertValue(
                                            response.getResponseBody().get("onListDataChanged"), Action.class);
                                } catch (IllegalArgumentException e) {
                                    // do nothing
                                }
                            }

                            dataToAdd = JsonMapperProvider.getJsonMapper().convertValue(items,
                                    new TypeReference<List<ListLayoutData>>() {
                                    });

                            if (dataToAdd != null) {
                                // The raw server count is taken before preparation, so header and
                                // copied rows never shift the paging offset.
                                serverItems[0] = dataToAdd.size();
                                // prepare data by adding short lists etc.
                                List<ListLayoutData> preparedDataToAdd =
                                        prepareData(itemLayout, firstChunk ? selectionHistoryDescriptor : null, groupingType,
                                                firstChunk ? oddElementsSectionName : null, firstChunk ? sortings : withoutGeoSection(sortings),
                                                dataToAdd);

                                // if additional, preparing data available
                                if (preparedDataToAdd != null) {
                                    // prepareData returns null when it has nothing to show, e.g.
                                    // zero server rows; the raw empty list is then kept, so the
                                    // chunk length is 0 and the adapter gets end of data.
                                    dataToAdd = preparedDataToAdd;
                                }

                                // Counts prepared rows, so section and header rows count too, e.g.
                                // 10 server rows plus 3 header rows give 13, which is below 15.
                                chunkLength[0] = dataToAdd.size();
                            }
                        } catch (IllegalArgumentException e) {
                            // do nothing
                        }

                        // If the adapter is gone, nothing is merged and the loading flag stays set
                        // until clean or cleanLoadingResults.
                        if (assertListDataAdapter(listLayoutWidgetId) != null) {
                            mMainThreadPoster.execute(new Runnable() {
                                @Override
                                public void run() {

                                    // if there is list to add, extend current list with new elements
                                    if (dataToAdd != null) {
                                        ArrayList<ListLayoutData> data = mListLayoutsMap.get(dataId);

                                        // The held list is created on the first chunk for an id.
                                        if (data == null) {
                                            data = new ArrayList<>();
                                            mListLayoutsMap.put(dataId, data);
                                        }

                                        boolean wipe = mWipeResults.get(dataId) != null && mWipeResults.get(dataId);

                                        if (wipe) {
                                            data.clear();
                                            mWipeResults.remove(dataId);
                                            // Resetting the server count with the wipe makes the
                                            // count below start again from this chunk's size.
                                            mServerItemsCount.remove(dataId);
                                        }

                                        // A later chunk that goes on with the held rows' last
                                        // letter does not head that letter again.
                                        if (!wipe && groupingType == Types.GroupingType.ALPHABETICAL && !data.isEmpty() && !dataToAdd.isEmpty()
                                                && data.get(data.size() - 1).getName() != null && dataToAdd.get(0).getName() != null
                                                && data.get(data.size() - 1).getName().startsWith(dataToAdd.get(0).getName())) {
                                            // Example: the held list ends with "Bonn" and the
                                            // chunk begins with the header "B", so that header is
                                            // dropped.
                                            dataToAdd.remove(0);
                                        }

                                        data.addAll(dataToAdd);
                                        Integer count = mServerItemsCount.get(dataId);
                                        // Example: a held count of 15 plus 15 new server rows
                                        // gives the next offset 30.
                                        mServerItemsCount.put(dataId, (count != null ? count : 0) + serverItems[0]);
                                    }

                                    // Cleared before the adapter is told, so a load started from
                                    // finishLoadingData is not blocked.
                                    mLoadingResults.put(dataId, false);

                                    final ListDataAdapter listDataAdapter = assertListDataAdapter(listLayoutWidgetId);
                                    if (listDataAdapter != null)
                                        listDataAdapter.finishLoadingData(chunkLength[0] < DATA_CHUNK_SIZE, cacheInterval[0]);

                                    // A stored query exists only for search ids. If it changed
                                    // while this request ran, e.g. sent "ber" but now "berl", the
                                    // list is wiped and reloaded with the newer query.
                                    String prevQuery = mSearchQueriesMap.get(dataId);
                                    if (prevQuery != null) {
                                        if (!prevQuery.equals(searchQuery)) {
                                            ListLayoutWidget groupWidget =
                                                    (ListLayoutWidget) mEaseActivity.findViewById(listLayoutWidgetId);
                                            if (groupWidget != null) {
                                                mWipeResults.put(dataId, true);
                                                groupWidget.reload(true, false);
                                            }
                                        }
                                    }

                                    // Runs the reply's onListDataChanged action after the merge;
                                    // the value may be null.
                                    if (mEaseActivity != null) mEaseActivity.executeAction(onListDataChanged[0]);
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onError(Request request, ErrorResponse response, int responseCode, boolean shouldExecuteDefaultAction) {
                // An error clears the in-flight flag and tells the adapter end of data with a
                // cache interval of 0; held rows and counts stay as they were.
                mLoadingResults.put(dataId, false);

                LogAnalyticsResolver.getInstance().logBasicFailureResponse(mEaseActivity, response, responseCode);

                final ListDataAdapter linkDataAdapter = assertListDataAdapter(listLayoutWidgetId);
                if (linkDataAdapter != null) linkDataAdapter.finishLoadingData(true, 0);
            }
        };

        Types.Permission permission = mEaseActivity.getDisplayablePermission();
        String displayableServerName = mEaseActivity.getDisplayableServerName();

        // base response listener id for list data requests, offset by widget id
        int requestId = listLayoutWidgetId + ApiConnector.LIST_DATA_MANAGER_RESPONSE_LISTENER_ID;

        mEaseActivity.getApiConnector().bindResponseListener(requestId, responseListener);
        // A wiped load asks for offset 0; otherwise it goes on from the server row count.
        mEaseActivity.getApiConnector().getListData(localDataId != null ? localDataId : dataId, wipe ? 0 : start,
                DATA_CHUNK_SIZE, query, permission, displayableServerName, null, requestId);
    }

    /**
     * Returns the adapter of the widget registered under this id cast to ListDataAdapter, or null
     * if no such widget is registered or it has no adapter.
     */
    private ListDataAdapter assertListDataAdapter(int widgetId) {
        ListDataAdapter dataAdapter = null;

        ListLayoutWidget listLayoutWidget = mEaseActivity.getRegisteredListLayoutWidget(widgetId);
        if (listLayoutWidget != null && listLayoutWidget.getAdapter() != null) {
            dataAdapter = (ListDataAdapter) listLayoutWidget.getAdapter();
        }

        return dataAdapter;
    }

    public int getListDataSize(String dataId) {
        ArrayList<ListLayoutData> data = mListLayoutsMap.get(dataId);
        return data != null ? data.size() : 0;
    }

    public ListLayoutData getItemData(String dataId, int position) {
        ArrayList<ListLayoutData> dataList = mListLayoutsMap.get(dataId);

        ListLayoutData data = null;
        // Out-of-range positions and unknown ids give null instead of throwing.
        if (dataList != null && position >= 0 && position < dataList.size()) data = dataList.get(position);

        return data;
    }

    /**
     * Puts a header row named by the first character before each run of rows sharing that
     * character, and drops rows with a null or empty name; null input gives null. Input must be
     * sorted to get one header per letter, e.g. ["Ala", "Adam", "Bob"] gives [A, Ala, Adam, B,
     * Bob]. Characters are compared exactly, so "adam" after "Ala" gets its own header "a".
     */
    private static List<ListLayoutData> groupDataAlphabetically(List<ListLayoutData> items) {
        if (items != null) {
            List<ListLayoutData> filteredItems = new ArrayList<ListLayoutData>();

            // Starting at 0 makes the first named row get a header.
            char lastCharacter = 0;
            final String oddElementsWidgetId = "com.garlaro.android.ease.data.layout.SPECIAL_SECTION_ALPHA_LIST_LAYOUT_WIDGET_ID";

            for (int i = 0; i < items.size(); i++) {
                ListLayoutData item = items.get(i);
                String itemName = item.getName();

                if (!TextUtils.isEmpty(itemName)) {
                    char first = itemName.charAt(0);
                    if (first != lastCharacter) {
                        ListLayoutData listItem = new ListLayoutData();
                        listItem.setWidgetLayoutId(oddElementsWidgetId);
                        listItem.setName(String.valueOf(first));
                        filteredItems.add(listItem);
                        lastCharacter = first;
                    }

                    filteredItems.add(item);
                }

            }
            return filteredItems;
        }

        return null;
    }

    /**
     * Prepares data, by sorting and adding special items told in screen structure - selection history, geo section,
     * alphabetical grouping etc.
     *
     * @param itemLayout                 key of the list selection history
     * @param selectionHistoryDescriptor selection history section settings, may be null
     * @param groupingType               grouping type of the list
     * @param oddElementsSectionName     label of the section preceding alphabetically grouped elements
     * @param sortings                   sortings to apply
     * @param data                       data to prepare
     * @return prepared data or null if there is nothing to display
     */
    public List<ListLayoutData> prepareData(
            String itemLayout,
            SelectionHistoryDescriptor selectionHistoryDescriptor,
            Types.GroupingType groupingType,
            String oddElementsSectionName,
            SortingDescriptor[] sortings,
            ListLayoutData[] data) {
        // The array is copied into a modifiable ArrayList because the history and geo steps may
        // remove rows, which a list from Arrays.asList alone cannot do.
        if (data != null) {
            return prepareData(
                    itemLayout,
                    selectionHistoryDescriptor,
                    groupingType,
                    oddElementsSectionName,
                    sortings,
                    new ArrayList(Arrays.asList(data)));
        } else {
            // The cast picks the List overload for the null case.
            return prepareData(
                    itemLayout,
                    selectionHistoryDescriptor,
                    groupingType,
                    oddElementsSectionName,
                    sortings,
                    (List<ListLayoutData>) null);
        }
    }

    /**
     * Prepares data, by sorting and adding special items told in screen structure - selection history, geo section,
     * alphabetical grouping etc. Elements shown in the history section may be removed from the source list.
     *
     * @param itemLayout                 key of the list selection history
     * @param selectionHistoryDescriptor selection history section settings, may be null
     * @param groupingType               grouping type of the list
     * @param oddElementsSectionName     label of the section preceding alphabetically grouped elements
     * @param sortings                   sortings to apply
     * @param source                     data to prepare
     * @return prepared data or null if there is nothing to display
     */
    public List<ListLayoutData> prepareData(
            String itemLayout,
            SelectionHistoryDescriptor selectionHistoryDescriptor,
            Types.GroupingType groupingType,
            String oddElementsSectionName,
            SortingDescriptor[] sortings,
            List<ListLayoutData> source) {
        // finalList gets the sections in order: history, geo, then either the odd-elements header
        // or the others header, and finally the main rows in dataDisplay.
        List<ListLayoutData> finalList = new ArrayList<ListLayoutData>();
        List<ListLayoutData> dataDisplay = new ArrayList<ListLayoutData>();
        String othersSectionName = null;

        // add history if it is set
        if (selectionHistoryDescriptor != null) {
            String selectionHistoryName = selectionHistoryDescriptor.getSelectionHistoryName();
            int maxListHistorySize = selectionHistoryDescriptor.getSelectionHistoryElementsCount();

            List<ListLayoutData> selectedItems = new ArrayList<ListLayoutData>();

            List<ListLayoutData> recentlySelectedItems = ListSelectionHistoryCache.getInstance(mEaseActivity)
                    .getListHistoryChoices(itemLayout);

            int size = recentlySelectedItems != null ? recentlySelectedItems.size() : 0;

            // A count of zero or less shows every cached history entry.
            if (maxListHistorySize <= 0) {
                maxListHistorySize = size;
            }

            for (int i = 0; i < size && i < maxListHistorySize; i++) {
                // Walks the cached choices from the end backwards, up to the maximum count.
                ListLayoutData itemData = recentlySelectedItems.get(size - 1 - i);

                boolean itemExistsOnBaseList = false;

                if (source != null) {
                    for (Iterator<ListLayoutData> it = source.iterator(); it.hasNext(); ) {
                        ListLayoutData item = it.next();
                        // Names are compared with TextUtils.equals; every source row with that
                        // name is found, and each is removed unless history rows are kept on the
                        // others list.
                        if (TextUtils.equals(item.getName(), itemData.getName())) {
                            itemExistsOnBaseList = true;
                            if (!selectionHistoryDescriptor.isKeepHistoryElementsOnOthersList()) it.remove();
                        }
                    }
                }

                // Only history entries still on the source list are shown, e.g. history [A, B, C]
                // with maximum 2 and only C in source shows just C.
                if (itemExistsOnBaseList) selectedItems.add(itemData);

            }

            if (selectedItems.size() > 0) {
                ListLayoutData sectionEntry = new ListLayoutData();
                sectionEntry.setWidgetLayoutId("com.garlaro.android.ease.data.layout.SPECIAL_SECTION_LIST_LAYOUT_WIDGET_ID");
                sectionEntry.setName(selectionHistoryName);
                selectedItems.add(0, sectionEntry);
                finalList.addAll(selectedItems);

                // The others label is set only when the history section has rows; a geo section
                // below replaces it.
                othersSectionName = mEaseActivity.getString(R.string.other_items_label);
            }
        }

        // add or geo list sectionName
        GeoSorting geoSorting = getGeoSectionSorting(sortings);
        if (geoSorting != null) {
            if (geoSorting.getSectionElementsCount() > 0 && source != null) {
                // Sorted by distance from the last known location before taking the leading rows.
                source = sortListLayoutData(source,
                        new GeoComparator(GeoLocationProvider.getLastLocation(mEaseActivity),
                                geoSorting.getDirection() == Types.SortingDirection.DESCENDING));

                // create and remember new geo list
                List<ListLayoutData> limitedGeoList = new ArrayList<ListLayoutData>();
                // Example: a section size of 3 with 2 source rows in remove mode takes both rows,
                // and the third pass adds nothing.
                for (int i = 0; i < geoSorting.getSectionElementsCount(); i++) {
                    if (geoSorting.isKeepSectionElementsOnOthersList()) {
                        if (i < source.size()) {
                            limitedGeoList.add(source.get(i));
                        }
                    } else {
                        if (source.size() > 0) {
                            limitedGeoList.add(source.remove(0));
                        }
                    }
                }

                if (limitedGeoList.size() > 0) {
                    ListLayoutData sectionEntry = new ListLayoutData();
                    sectionEntry.setWidgetLayoutId("com.garlaro.android.ease.data.layout.SPECIAL_SECTION_LIST_LAYOUT_WIDGET_ID");
                    sectionEntry.setName(geoSorting.getSectionName());
                    limitedGeoList.add(0, sectionEntry);
                }

                finalList.addAll(limitedGeoList);
                // Replaces any history label, even when no geo rows were found.
                othersSectionName = geoSorting.getOthersSectionName();
            }
        }

        // Alphabetical grouping sorts by name only and ignores othersSectionName; its header is
        // oddElementsSectionName, added only when some rows remain.
        if (groupingType == Types.GroupingType.ALPHABETICAL && source != null) {
            source = sortListLayoutData(source, new AlphabeticalComparator(false));
            List<ListLayoutData> dataToAdd = groupDataAlphabetically(source);

            ListLayoutData sectionEntry;

            // add section header before grouped data
            if (dataToAdd != null) {
                dataDisplay.addAll(dataToAdd);

                if (dataDisplay.size() > 0 && !TextUtils.isEmpty(oddElementsSectionName)) {
                    sectionEntry = new ListLayoutData();
                    sectionEntry.setWidgetLayoutId("com.garlaro.android.ease.data.layout.SPECIAL_SECTION_LIST_LAYOUT_WIDGET_ID");
                    sectionEntry.setName(oddElementsSectionName);
                    finalList.add(sectionEntry);
                }
            }

        } else {
            // Without grouping, rows are sorted by the chained comparators, which leave out the
            // geo section sorting already used above.
            if (source != null) {
                if (sortings != null)
                    dataDisplay.addAll(sortListLayoutData(source,
                            new MultiComparator(
                                    sortings,
                                    GeoLocationProvider
                                            .getLastLocation(mEaseActivity))));
                else
                    dataDisplay.addAll(source);
            }

            // add sectionName for rest of elements
            if (dataDisplay.size() > 0 && othersSectionName != null) {
                ListLayoutData sectionEntry = new ListLayoutData();
                sectionEntry.setWidgetLayoutId("com.garlaro.android.ease.data.layout.SPECIAL_SECTION_LIST_LAYOUT_WIDGET_ID");
                sectionEntry.setName(othersSectionName);
                finalList.add(sectionEntry);
            }
        }

        finalList.addAll(dataDisplay);

        // Returns null rather than an empty list when no rows or sections result.
        return finalList.size() > 0 ? finalList : null;
    }

    /**
     * Returns the first GeoSorting with a positive section count; only that sorting builds a geo
     * section.
     */
    private static GeoSorting getGeoSectionSorting(SortingDescriptor[] sortings) {
        if (sortings != null) {
            for (SortingDescriptor sorting : sortings) {
                if (sorting instanceof GeoSorting) {
                    GeoSorting geoSorting = (GeoSorting) sorting;
                    if (geoSorting.getSectionElementsCount() > 0) {
                        return geoSorting;
                    }
                }
            }
        }

        return null;
    }

    /**
     * The sortings less the one that makes the geo section; null input gives null.
     */
    private static SortingDescriptor[] withoutGeoSection(SortingDescriptor[] sortings) {
        if (sortings == null) return null;
        List<SortingDescriptor> rest = new ArrayList<SortingDescriptor>(Arrays.asList(sortings));
        // remove drops the first matching entry; with no such sorting, null is passed and the
        // contents stay the same unless the array holds null.
        rest.remove(getGeoSectionSorting(sortings));
        return rest.toArray(new SortingDescriptor[0]);
    }

    /**
     * Returns a sorted copy and leaves source untouched; Collections.sort is stable, so rows that
     * compare equal keep their order. Null gives null.
     */
    public List<ListLayoutData> sortListLayoutData(List<ListLayoutData> source, Comparator<ListLayoutData> comparator) {
        if (source != null) {
            List<ListLayoutData> sorted = new ArrayList<ListLayoutData>(source);
            Collections.sort(sorted, comparator);

            return sorted;
        }

        return null;
    }

    /**
     * Compares names with a default-locale Collator at primary strength, so case and accent
     * differences are ignored. Rows without a name go last when ascending and first when
     * descending.
     */
    private static class AlphabeticalComparator implements Comparator<ListLayoutData> {

        private boolean mDescending = false;

        public AlphabeticalComparator(boolean descending) {
            mDescending = descending;
        }

        @Override
        public int compare(ListLayoutData lddata1, ListLayoutData lddata2) {
            int ret = 0;

            Collator collator = Collator.getInstance(Locale.getDefault());
            collator.setStrength(Collator.PRIMARY);

            if (lddata1.getName() != null && lddata2.getName() != null) {
                if (mDescending) {
                    ret = collator.compare(lddata2.getName(), lddata1.getName());
                } else {
                    ret = collator.compare(lddata1.getName(), lddata2.getName());
                }
            } else {
                if (lddata1.getName() != null) {
                    ret = mDescending ? 1 : -1;
                } else {
                    if (lddata2.getName() != null) {
                        ret = mDescending ? -1 : 1;
                    }
                }
            }

            return ret;
        }
    }

    /**
     * Orders rows by distance from a fixed location. Without a location every pair is equal, so a
     * stable sort keeps input order; rows lacking a geo location go after located ones when
     * ascending.
     */
    private static class GeoComparator implements Comparator<ListLayoutData> {

        private Location mCurrentLocation = null;
        private boolean mDescending = false;

        public GeoComparator(Location currentLocation, boolean descending) {
            mCurrentLocation = currentLocation;
            mDescending = descending;
        }

        @Override
        public int compare(ListLayoutData lhs, ListLayoutData rhs) {
            int ret = 0;

            if (mCurrentLocation != null) {
                if (lhs.getGeoLocation() != null && rhs.getGeoLocation() != null) {
                    double lhsDistance =
                            GeoUtils.computeEarthDistance(mCurrentLocation.getLatitude(), lhs.getGeoLocation().getLatitude(),
                                    mCurrentLocation.getLongitude(), lhs.getGeoLocation().getLongitude());
                    double rhsDistance =
                            GeoUtils.computeEarthDistance(mCurrentLocation.getLatitude(), rhs.getGeoLocation().getLatitude(),
                                    mCurrentLocation.getLongitude(), rhs.getGeoLocation().getLongitude());

                    if (lhsDistance < rhsDistance) {
                        ret = mDescending ? 1 : -1;
                    } else if (lhsDistance > rhsDistance) {
                        ret = mDescending ? -1 : 1;
                    }
                } else {
                    if (lhs.getGeoLocation() != null) {
                        ret = mDescending ? 1 : -1;
                    } else {
                        if (rhs.getGeoLocation() != null) {
                            ret = mDescending ? -1 : 1;
                        }
                    }
                }
            }
            return ret;
        }
    }

    /**
     * Chains comparators in the order the sortings are given; the first non-zero result decides.
     * Only geo sortings without a section and alphabetical sortings add one, so an empty chain
     * returns 0 and keeps input order.
     */
    private static class MultiComparator implements Comparator<ListLayoutData> {

        private List<Comparator<ListLayoutData>> mComparators = new ArrayList<Comparator<ListLayoutData>>();

        public MultiComparator(SortingDescriptor[] sortings, Location lastLocation) {
            if (sortings != null) {
                for (SortingDescriptor sorting : sortings) {
                    if (sorting instanceof GeoSorting) {
                        // A geo sorting with a section count of zero sorts the whole list by
                        // distance; one with a positive count builds the separate geo section
                        // instead.
                        if (((GeoSorting) sorting).getSectionElementsCount() == 0) {
                            mComparators.add(new GeoComparator(lastLocation,
                                    sorting.getDirection() == Types.SortingDirection.DESCENDING ? true : false));
                        }
                    } else if (sorting instanceof AlphabeticalSorting) {
                        mComparators.add(new AlphabeticalComparator(
                                sorting.getDirection() == Types.SortingDirection.DESCENDING ? true : false));
                    }
                }
            }
        }

        @Override
        public int compare(ListLayoutData lhs, ListLayoutData rhs) {
            int ret = 0;
            int i = 0;
            for (; i < mComparators.size() && ret == 0; i++) {
                ret = mComparators.get(i).compare(lhs, rhs);
            }

            return ret;
        }
    }

    /**
     * Implemented by list adapters; loadNextChunk calls startLoadingData before each request and
     * finishLoadingData with the end-of-data flag and cache interval once it ends.
     */
    public interface ListDataAdapter {
        public boolean hasHandledData(Object data);

        public void putHandledData(Object data);

        public void startLoadingData();

        public void finishLoadingData(boolean endOfData, long cacheInterval);
    }
}
