/*
 * Shows a set of list-layout items as swipeable pages inside a frame that switches between a
 * pager, a centred progress spinner and an error panel with a retry button. When the view is
 * attached, loadContent uses data already set, then data cached by PagingDataCacheManager, and
 * otherwise sends a request through the activity's ApiConnector. mResponseListener caches the
 * fetched items, hands them to setData and shows the pager. setData picks the adapter when it
 * first gets data, optionally wrapping it for endless scrolling, and afterwards only notifies it.
 * Each page is a PageFragment that rebuilds its item from JSON arguments and inflates it through
 * the activity's LayoutResolver.
 */
package com.garlaro.android.ease.widget.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.antonyt.infiniteviewpager.InfinitePagerAdapter;
import com.antonyt.infiniteviewpager.InfiniteViewPager;
import com.fasterxml.jackson.databind.JsonNode;
import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.analytics.LogAnalyticsResolver;
import com.garlaro.android.ease.data.JsonMapperProvider;
import com.garlaro.android.ease.data.PagingDataCacheManager;
import com.garlaro.android.ease.data.fabric.Types;
import com.garlaro.android.ease.data.fabric.widgetlayout.ListLayoutData;
import com.garlaro.android.ease.data.fabric.widgetlayout.viewdata.WidgetLayoutData;
import com.garlaro.android.ease.data.layout.LayoutCollection;
import com.garlaro.android.ease.data.layout.LayoutResolver;
import com.garlaro.android.ease.net.Request;
import com.garlaro.android.ease.net.apiclient.ApiConnector;
import com.garlaro.android.ease.net.apiclient.ErrorResponse;
import com.garlaro.android.ease.net.apiclient.ResponseListener;
import com.garlaro.android.ease.net.apiclient.SuccessResponse;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import pl.mobiparking.R;

public class PagingViewWidget extends FrameLayout {

	/**
	 * Smallest page count in endless mode; shorter lists with more than one item are repeated up
	 * to this length in setData.
	 */
	private static final int MIN_INFINITE_DATA_LENGTH = 6;

	private boolean mInfinite;
    private ViewPager mViewPager;
    private LinearLayout mErrorGroup;
    private IndeterminateCircularProgressBar mProgress;
    private ListLayoutData[] mData;
    private String mDataId;
    private Types.UIGeneration mDisplayableUIGeneration;

    /**
     * A body without "items" is shown as the default error message. Otherwise the items are
     * converted to ListLayoutData[] and cached under mDataId with the body's "expirationInterval",
     * which is 0 when absent, before being shown.
     */
    private ResponseListener mResponseListener = new ResponseListener() {
        @Override
        public void onSuccess(Request request, SuccessResponse response, int requestId) {
            if (response.getResponseBody().has("items")) {
                LogAnalyticsResolver.getInstance().logSuccessfulResponse(getBaseContext(), requestId);
                JsonNode itemsNode = response.getResponseBody().get("items");
                ListLayoutData[] fetchedData = JsonMapperProvider.getJsonMapper().convertValue(itemsNode, ListLayoutData[].class);
                long itemsExpirationInterval = 0L;
                if (response.getResponseBody().has("expirationInterval")) {
                    itemsExpirationInterval = response.getResponseBody().get("expirationInterval").asLong();
                }

                PagingDataCacheManager.getInstance().cacheData(getContext(), mDataId, fetchedData, itemsExpirationInterval);
                setData(fetchedData);
                showContent();
            } else {
                showError(null);
            }
        }

        @Override
        public void onError(Request request, ErrorResponse errorResponse, int requestId, boolean cancelled) {
            LogAnalyticsResolver.getInstance().logBasicFailureResponse(getBaseContext(), errorResponse, requestId);
            showError(errorResponse);
        }
    };
    /**
     * Field initialisers run inside the constructor, so the context chain resolved by
     * getBaseContext must lead to an EASEActivity already at construction time.
     */
    private FragmentPagerAdapter mAdapter = new FragmentPagerAdapter(((EASEActivity) getBaseContext()).getSupportFragmentManager()) {
        @Override
        public Fragment getItem(int i) {
            // setSizeOffset stores the offset as a negative page margin, so negating it hands the
            // positive offset to the page, which turns it into side padding.
            return PageFragment.getInstance(mData[i], -mViewPager.getPageMargin(), mDisplayableUIGeneration);
        }

        @Override
        public int getCount() {
            return mData != null ? mData.length : 0;
        }
    };
    /**
     * Shared by all instances so that each pager in the process gets a distinct view id.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    public PagingViewWidget(Context context) {
        super(context);

        // Add view pager
        mViewPager = new PagingViewPager(context);
        // Keeps two pages on each side of the current one alive.
        mViewPager.setOffscreenPageLimit(2);
        // FragmentPagerAdapter names its fragments after the container's view id, so each pager
        // needs its own id to keep pages of several widgets in one activity apart.
        mViewPager.setId(generatePagerViewId());
        // All three children start hidden; showContent, showError and showProgress each make
        // exactly one of them visible.
        mViewPager.setVisibility(GONE);
        FrameLayout.LayoutParams viewPagerLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        // Progress bar
        mProgress = new IndeterminateCircularProgressBar(context, null);
        mProgress.setVisibility(GONE);
        LayoutParams progressLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        progressLayoutParams.gravity = Gravity.CENTER;

        // Error view
        mErrorGroup = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.paging_view_error, this, false);
        mErrorGroup.setVisibility(GONE);
        // Retry calls loadContent again, which goes back to the cache and then the network while
        // mData is still null.
        mErrorGroup.findViewById(R.id.retry_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadContent();
            }
        });

        // Order of adding sets the drawing order, with the error panel on top.
        addView(mViewPager, viewPagerLayoutParams);
        addView(mProgress, progressLayoutParams);
        addView(mErrorGroup);
    }

    private void showContent() {
        mProgress.setVisibility(GONE);
        mViewPager.setVisibility(VISIBLE);
        mErrorGroup.setVisibility(GONE);
    }

    private void showError(ErrorResponse errorResponse) {
        mProgress.setVisibility(GONE);
        mViewPager.setVisibility(GONE);
        mErrorGroup.setVisibility(VISIBLE);

        // Falls back to the default text when errorResponse is null (a body without "items") or
        // cannot describe itself.
        String errorText = getContext().getString(R.string.error_default_msg);

        if (errorResponse != null && errorResponse.canGenerateDescription()) {
            errorText = errorResponse.generateErrorMessage(getContext());
        }

        ((TextView) mErrorGroup.findViewById(R.id.error_text)).setText(errorText);
    }

    private void showProgress() {
        mProgress.setVisibility(VISIBLE);
        mViewPager.setVisibility(GONE);
        mErrorGroup.setVisibility(GONE);
    }

    public void setDisplayableUIGeneration(Types.UIGeneration displayableUIGeneration) {
        mDisplayableUIGeneration = displayableUIGeneration;
    }

    public ListLayoutData[] getData() {
        return mData;
    }

    /**
     * The first non-null call picks the adapter. In endless mode with more than one item, mAdapter
     * is wrapped in InfinitePagerAdapter and lists shorter than six are repeated: A,B,C becomes
     * A,B,C,A,B,C through i % 3. Later calls store the array as given and only notify the existing
     * adapter, so setInfinite has no effect once an adapter exists. A null argument clears mData
     * and leaves the pager alone.
     */
    public void setData(ListLayoutData[] data) {
        mData = data;

        if (data != null) {
            if (mViewPager.getAdapter() == null) {
                if (mInfinite && mData.length > 1) {
                    if (data.length < MIN_INFINITE_DATA_LENGTH) {
                        ListLayoutData[] newData = new ListLayoutData[MIN_INFINITE_DATA_LENGTH];

                        for (int i = 0; i < MIN_INFINITE_DATA_LENGTH; i++) {
                            newData[i] = mData[i % mData.length];
                        }

                        mData = newData;
                    }

                    InfinitePagerAdapter adapter = new InfinitePagerAdapter(mAdapter);
                    mViewPager.setAdapter(adapter);
                } else {
                    mViewPager.setAdapter(mAdapter);
                }
            } else {
                mViewPager.getAdapter().notifyDataSetChanged();
            }
        }
    }

    public void setInfinite(boolean infinite) {
        mInfinite = infinite;
    }

    public void setDataId(String dataId) {
        mDataId = dataId;
    }

	/**
	 * A negative margin makes neighbouring pages overlap by sizeOffset pixels; PageFragment gets
	 * the value back as padding.
	 */
	public void setSizeOffset(int sizeOffset) {
		mViewPager.setPageMargin(-sizeOffset);
	}

    /**
     * Runs on every attach; when data is already present it only shows the pager.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        loadContent();
    }

    /**
     * Without stored data and without a cache hit, a request is only sent when the base context is
     * an EASEActivity; otherwise the visible state is left unchanged. mDataId must be set before
     * this runs, since both the cache lookup and generateResponseId use it.
     */
    private void loadContent() {
        if (mData == null) {
            ListLayoutData[] cachedData = PagingDataCacheManager.getInstance().getData(getContext(), mDataId);
            Context baseContext = getBaseContext();

            if (cachedData != null) {
                setData(cachedData);
                showContent();
            } else if (baseContext instanceof EASEActivity) {
                EASEActivity activity = (EASEActivity) baseContext;
                ApiConnector apiConnector = activity.getApiConnector();
                // The listener is bound under the same id that is passed with the request, so the
                // response is routed to mResponseListener.
                apiConnector.bindResponseListener(generateResponseId(), mResponseListener);
                apiConnector.getPagingData(mDataId, activity.getDisplayablePermission(), activity.getDisplayableServerName(), generateResponseId());

                showProgress();
            }
        } else {
            showContent();
        }

    }

    private int generateResponseId() {
        // Multiplication binds tighter than XOR, so this is (hash * 2473) ^ constant ^ (viewId *
        // 2477), with int overflow wrapping. Equal inputs always give the same id, which lets the
        // binding and the request in loadContent match.
        return mDataId.hashCode() * 2473 ^ 0x178C5EB ^ getId() * 2477;
    }

	private static int generatePagerViewId() {
		// Compare-and-set loop: if another thread moves the counter between get and compareAndSet,
		// it retries with the new value, so no id is handed out twice before rollover.
		for (; ; ) {
			final int result = sNextGeneratedId.get();
			// aapt-generated IDs have the high byte nonzero; clamp to the range under that.
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
			if (sNextGeneratedId.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}

	/**
	 * Returns the context itself when it is an Activity; otherwise unwraps one ContextWrapper
	 * level. For example, a ContextThemeWrapper around an activity yields that activity, but a
	 * wrapper two levels deep does not.
	 */
	protected Context getBaseContext() {
        Context context = getContext();
        if (context instanceof Activity) {
            return context;
        }

        if (context instanceof ContextWrapper) {
            return ((ContextWrapper)context).getBaseContext();
        }

        return context;
    }

    private static class PagingViewPager extends InfiniteViewPager {

        public PagingViewPager(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            int mode = MeasureSpec.getMode(heightMeasureSpec);
            // Without an exact height, size the pager to the first child's measured height.
            if (mode != MeasureSpec.EXACTLY) {
                View firstChild = getChildCount() > 0 ? getChildAt(0) : null;
                int currentMeasuredHeight = 0;
                if (firstChild != null) {
                    // An UNSPECIFIED height lets the first page report its natural height, which
                    // the second super.onMeasure then fixes as an exact pager height. With no
                    // children the height becomes 0.
                    firstChild.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    currentMeasuredHeight = firstChild.getMeasuredHeight() > 0 ? firstChild.getMeasuredHeight() : 0;
                }

                heightMeasureSpec = MeasureSpec.makeMeasureSpec(currentMeasuredHeight, MeasureSpec.EXACTLY);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    /**
     * Carries its item as JSON in the arguments so the fragment manager can recreate the page from
     * its arguments alone.
     */
    public static class PageFragment extends Fragment {

        private ListLayoutData mListLayoutData;
        private int mPageMargin;
        private Types.UIGeneration mDisplayableUIGeneration;

        /**
         * If JSON writing throws, the first put is never reached, so the bundle holds none of the
         * three entries.
         */
        public static PageFragment getInstance(ListLayoutData data, int pageMargin, Types.UIGeneration displayableUIGeneration) {
            PageFragment fragment = new PageFragment();
            Bundle args = new Bundle();

            try {
                args.putString("listLayoutData", JsonMapperProvider.getJsonMapper().writeValueAsString(data));
                args.putInt("pageMargin", pageMargin);
                args.putSerializable("displayableUIGeneration", displayableUIGeneration);
            } catch (IOException e) {
                // do nothing
            }

            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // If reading fails, mListLayoutData stays null and onCreateView returns a blank View.
            try {
                String listLayoutData = getArguments().getString("listLayoutData");
                mListLayoutData = JsonMapperProvider.getJsonMapper().readValue(listLayoutData, ListLayoutData.class);
                mPageMargin = getArguments().getInt("pageMargin");
                mDisplayableUIGeneration = (Types.UIGeneration) getArguments().getSerializable("displayableUIGeneration");
            } catch (IOException e) {
                // do nothing
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View result;
            Context context = getContext();
            if (context instanceof EASEActivity) {
                LayoutResolver layoutResolver = ((EASEActivity) getContext()).getLayoutResolver();
                if (mListLayoutData != null) {
                    result = layoutResolver.resolveWidgetLayout(LayoutCollection.getInstance(getContext()).getWidgetLayout(mListLayoutData.getWidgetLayoutId()), 1, false, false, mDisplayableUIGeneration);
                    WidgetLayoutData[] itemViewDataTable = mListLayoutData.getListItemViewData();

                    if (itemViewDataTable != null) {
                        for (WidgetLayoutData viewData : itemViewDataTable) {
                            if (viewData != null) {
                                View view = result.findViewWithTag(viewData.getId());
                                viewData.fillViewWithData(getContext(), view, true);
                            }
                        }
                    }

                    if (mListLayoutData.getOnClick() != null || mListLayoutData.getOnLongClick() != null) {
                        result.setBackgroundResource(R.drawable.standard_list_item_background);

                        if (mListLayoutData.getOnClick() != null) {
                            result.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((EASEActivity)getContext()).executeAction(mListLayoutData.getOnClick());
                                }
                            });
                        }

                        if (mListLayoutData.getOnLongClick() != null) {
                            result.setOnLongClickListener(new OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    ((EASEActivity)getContext()).executeAction(mListLayoutData.getOnLongClick());
                                    // Returning true consumes the long press, so no click is fired
                                    // after it.
                                    return true;
                                }
                            });
                        }
                    } else {
                        result.setBackgroundResource(0);
                    }

                    if (mPageMargin != 0) {
                        FrameLayout layout = new FrameLayout(getContext());
                        layout.setPadding(mPageMargin / 2, 0, mPageMargin / 2, 0);
                        layout.addView(result);

                        return layout;
                    }
                } else {
                    result = new View(getContext());
                }
            } else {
                result = new View(getContext());
            }

            return result;
        }

    }

}
