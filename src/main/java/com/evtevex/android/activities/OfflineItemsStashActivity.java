package com.evtevex.android.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.garlaro.android.ease.data.fabric.widgetlayout.ListLayoutData;
import com.garlaro.android.ease.data.fabric.widgetlayout.WidgetLayout;
import com.garlaro.android.ease.data.fabric.widgetlayout.viewdata.WidgetLayoutData;
import com.garlaro.android.ease.data.layout.LayoutCollection;
import com.evtevex.android.R;
import com.evtevex.android.data.fabric.offline.OfflineItem;
import com.evtevex.android.offline.OfflineItemsController;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the offline items (tickets) stored by OfflineItemsController. It works from the stored
 * file, so it needs neither a connection nor a login; the list is refreshed from the server when
 * possible and follows every change of the stored items. With EXTRA_SHOW_DETAILED_ITEM_ID only
 * the item with that payment reference is shown.
 */
public class OfflineItemsStashActivity extends BaseActivity {
	public static final String EXTRA_SHOW_DETAILED_ITEM_ID = "com.evtevex.android.activities.EXTRA_SHOW_DETAILED_ITEM_ID";

	private OfflineItemsAdapter mAdapter;
	private View mEmptyLabel;

	private String mDetailedItemReference;

	/**
	 * Receives the whole list (on request and on every change) and the reply of a refresh, which
	 * only reports a missing connection; the stored items then stay shown.
	 */
	private Handler mItemsHandler = new Handler(Looper.getMainLooper()) {
		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case OfflineItemsController.MESSAGE_ITEMS_LIST_RECEIVED:
				case OfflineItemsController.MESSAGE_ITEMS_LIST_CHANGED:
					showItems((ArrayList<OfflineItem>) msg.obj);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Receives the single item asked for by payment reference. When it is not stored (any more),
	 * the whole list is shown instead.
	 */
	private Handler mDetailedItemHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			OfflineItem item = msg.what == OfflineItemsController.MESSAGE_ITEM_RECEIVED ? (OfflineItem) msg.obj : null;

			if (item != null && item.getListRepresentation() != null) {
				List<OfflineItem> items = new ArrayList<>();
				items.add(item);
				showItems(items);
			} else {
				mDetailedItemReference = null;
				OfflineItemsController.getInstance(OfflineItemsStashActivity.this).getItemsList(mItemsHandler);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.offline_items_stash);

		mEmptyLabel = findViewById(R.id.offline_items_empty_label);

		ListView listView = (ListView) findViewById(R.id.offline_items_list);
		mAdapter = new OfflineItemsAdapter();
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListLayoutData data = mAdapter.getItem(position);
				if (data != null && data.getOnClick() != null) {
					executeAction(data.getOnClick());
				}
			}
		});

		mDetailedItemReference = getIntent().getStringExtra(EXTRA_SHOW_DETAILED_ITEM_ID);

		// The stored items are shown at once; the refresh brings the server's state when online
		// and is reported back through the change handler.
		OfflineItemsController.getInstance(this).refreshItemsList(mItemsHandler);
	}

	@Override
	protected void onResume() {
		super.onResume();

		OfflineItemsController controller = OfflineItemsController.getInstance(this);
		controller.setActiveItemsChangeHandler(mItemsHandler);

		// Changes made while paused were not delivered, so the items are read again
		if (mDetailedItemReference != null) {
			controller.getItem(mDetailedItemReference, mDetailedItemHandler);
		} else {
			controller.getItemsList(mItemsHandler);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The controller is a process-wide singleton, so it must not keep this activity's handler
		OfflineItemsController.getInstance(this).setActiveItemsChangeHandler(null);
	}

	private void showItems(List<OfflineItem> items) {
		List<OfflineItem> shownItems = items;

		if (mDetailedItemReference != null) {
			shownItems = new ArrayList<>();
			for (OfflineItem item : items) {
				if (item.getId() != null && mDetailedItemReference.equals(item.getId().getPaymentReference())) {
					shownItems.add(item);
				}
			}
			// The detailed item is gone (deleted or expired), so all the others are shown
			if (shownItems.isEmpty()) {
				mDetailedItemReference = null;
				shownItems = items;
			}
		}

		List<ListLayoutData> rows = new ArrayList<>();
		long now = System.currentTimeMillis();
		for (OfflineItem item : shownItems) {
			// An item past its active time shows its outdated representation, when it has one
			if (item.getActiveToTime() != 0 && now > item.getActiveToTime() && item.getOutdatedListRepresentation() != null) {
				rows.add(item.getOutdatedListRepresentation());
			} else if (item.getListRepresentation() != null) {
				rows.add(item.getListRepresentation());
			}
		}

		mAdapter.setRows(rows);
		mEmptyLabel.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Builds each row from its widget layout and fills it with the row's view data, the way
	 * ListLayoutWidget renders list rows. Rows are few, so views are built anew each time.
	 */
	private class OfflineItemsAdapter extends BaseAdapter {

		private List<ListLayoutData> mRows = new ArrayList<>();

		void setRows(List<ListLayoutData> rows) {
			mRows = rows;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mRows.size();
		}

		@Override
		public ListLayoutData getItem(int position) {
			return mRows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListLayoutData data = getItem(position);
			View view = null;

			WidgetLayout widgetLayout = LayoutCollection.getInstance(OfflineItemsStashActivity.this)
					.getWidgetLayout(data.getWidgetLayoutId());
			if (widgetLayout != null) {
				view = getLayoutResolver().resolveWidgetLayout(widgetLayout, 1, true, false, null);
			}

			if (view != null) {
				WidgetLayoutData[] listItemViewData = data.getListItemViewData();
				if (listItemViewData != null) {
					for (WidgetLayoutData widgetLayoutData : listItemViewData) {
						if (widgetLayoutData != null) {
							widgetLayoutData.fillViewWithData(OfflineItemsStashActivity.this,
									view.findViewWithTag(widgetLayoutData.getId()), true);
						}
					}
				}

				if (data.getOnClick() == null) {
					view.setBackgroundResource(0);
				} else {
					view.setBackgroundResource(R.drawable.standard_list_item_background);
				}
			} else {
				// Without its widget layout the row stays empty
				view = new View(OfflineItemsStashActivity.this);
				view.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT,
						ListView.LayoutParams.WRAP_CONTENT));
			}

			return view;
		}
	}
}
