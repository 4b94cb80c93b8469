/*
 * Turns the extras of a browsable intent into screen state or a payment action, and only acts when
 * the activity's intent has the browsable category and carries extras. For the show action it
 * copies the screen id, server and permission extras under adapter keys. It then sorts every extra
 * by prefix into message parts, local variables or requested view values and hands them to the
 * ScreenActivity. For the init-pay action it fills an InitPayAction from fixed keys and prefixed
 * extras, and sets it as the deep-link action inside a MultitaskAction. onCreate must come first,
 * since it stores the activity every helper reads.
 */
package com.evtevex.android.utils;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;

import com.garlaro.android.ease.data.fabric.action.MultitaskAction;
import com.garlaro.android.ease.data.fabric.action.NonContextAction;
import com.evtevex.android.R;
import com.evtevex.android.activities.ScreenActivity;
import com.evtevex.android.apiclient.CMessageBuilder;
import com.evtevex.android.data.fabric.action.InitPayAction;

import java.util.ArrayList;
import java.util.List;

public class BrowsableIntentProcessor {

	/**
	 * Set only by onCreate; every helper below reads the intent and strings through it.
	 */
	private ScreenActivity mScreenActivity;

	public void onCreate(ScreenActivity context) {
		mScreenActivity = context;

		// Runs at once, so the activity receives the values during this call.
		processBrowsableIntentExtras();
	}

	private Intent getIntent() {
		return mScreenActivity.getIntent();
	}

	private String getString(int id) {
		return mScreenActivity.getString(id);
	}

	private void processBrowsableIntentExtras() {
		// Both getCategories and getExtras can return null, so they are checked before contains;
		// if either is null nothing is processed.
		if (getIntent().getCategories() != null && getIntent().getExtras() != null
			&& getIntent().getCategories().contains(Intent.CATEGORY_BROWSABLE)) {
			// TextUtils.equals is null-safe, so an intent with no action matches neither branch
			// and is ignored.
			if (TextUtils.equals(getString(R.string.CONFIG_BROWSABLE_ACTION_SHOW), getIntent().getAction()
				)) {
				List<Pair<String, String>> RequestedViewValues = new ArrayList<>();

				ArrayList<String> cMessagePrefixes = new ArrayList<>();
				ArrayList<String> cMessageData = new ArrayList<>();

				if (getIntent().hasExtra(getString(R.string.CONFIG_BROWSABLE_EXTRA_SCREEN_ID))) {
					// getIntent returns the same intent as mScreenActivity.getIntent, so the extra
					// is added to the intent being read, under a second key.
					mScreenActivity.getIntent().putExtra("com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_DISPLAYABLE_ID",
						getIntent().getStringExtra(getString(R.string.CONFIG_BROWSABLE_EXTRA_SCREEN_ID)));
				}

				if (getIntent().hasExtra(getString(R.string.CONFIG_BROWSABLE_EXTRA_SCREEN_SERVER))) {
					mScreenActivity.getIntent().putExtra("com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_DISPLAYABLE_SERVER_NAME",
						getIntent().getStringExtra(getString(R.string.CONFIG_BROWSABLE_EXTRA_SCREEN_SERVER)));
				}

				if (getIntent().hasExtra(getString(R.string.CONFIG_BROWSABLE_EXTRA_SCREEN_PERMISSION))) {
					mScreenActivity.getIntent().putExtra("com.garlaro.android.ease.activities.IDisplayableActivityAdapter.EXTRA_DISPLAYABLE_PERMISSION",
						getIntent().getStringExtra(getString(R.string.CONFIG_BROWSABLE_EXTRA_SCREEN_PERMISSION)));
				}

				// Runs after the copies above, so the adapter keys they added are among the keys
				// seen here. A key with no prefix match becomes a requested view value.
				for (String key : getIntent().getExtras().keySet()) {
					// cMessage extras, local variables, and all remaining extras as requested view values
					if (key.startsWith(getString(R.string.CONFIG_BROWSABLE_CMESSAGE_PREFIX))) {
						// The prefix is cut off the key: if the prefix string were "cm_", key
						// "cm_amount" would add "amount" here.
						cMessagePrefixes.add(key.substring(getString(R.string.CONFIG_BROWSABLE_CMESSAGE_PREFIX).length()));
						// getStringExtra gives null when the extra is not a String, so non-string
						// values are stored as null.
						cMessageData.add(getIntent().getStringExtra(key));
					}
					else if (key.startsWith(getString(R.string.CONFIG_BROWSABLE_VAR_PREFIX))) {
						// The full key, prefix included, is used as the variable name.
						mScreenActivity.setLocalVariable(key, getIntent().getStringExtra(key));
					}
					else {
						RequestedViewValues.add(new Pair<>(key, getIntent().getStringExtra(key)));
					}
				}
				// Called even when the list is empty.
				mScreenActivity.setRequestedViewValues(RequestedViewValues);
				// The two lists always grow together, so in practice only the size check decides
				// whether a message is built.
				if ((cMessagePrefixes.size() > 0) && (cMessagePrefixes.size() == cMessageData.size())) {
					CMessageBuilder cMessageBuilder = new CMessageBuilder();
					cMessageBuilder.setContext(mScreenActivity);
					cMessageBuilder.setData(cMessageData.toArray(new String[cMessageData.size()]));
					cMessageBuilder.setPrefixes(cMessagePrefixes
						.toArray(new String[cMessagePrefixes.size()]));
					mScreenActivity.setCMessage(cMessageBuilder.buildMessage());
				}
			} else if (TextUtils.equals(getString(R.string.CONFIG_BROWSABLE_ACTION_INIT_PAY), getIntent().getAction
				()))
			{
				InitPayAction initPayAction = new InitPayAction();
				List<String> cMessagePrefixes = new ArrayList<>();
				List<String> cMessageData = new ArrayList<>();

				for (String key : getIntent().getExtras().keySet()) {
					// Keys are compared whole against each fixed name; each bundle key is unique,
					// so each setter runs at most once.
					if (TextUtils.equals(getString(R.string.CONFIG_BROWSABLE_EXTRA_AMOUNT_IN_TICKS), key)) {
						initPayAction.setMoneyAmountData(getIntent().getStringExtra(key));
					}
					else if (TextUtils.equals(getString(R.string.CONFIG_BROWSABLE_EXTRA_PRODUCT_CODE), key)) {
						initPayAction.setProductCode(getIntent().getStringExtra(key));
					}
					else if (TextUtils.equals(getString(R.string.CONFIG_BROWSABLE_EXTRA_SUPPLIER_ID), key)) {
						initPayAction.setSupplierId(getIntent().getStringExtra(key));
					}
					else if (TextUtils.equals(getString(R.string.CONFIG_BROWSABLE_EXTRA_USER_MESSAGE), key)) {
						initPayAction.setUserMessageData(getIntent().getStringExtra(key));
					} else
						if (key.startsWith(getString(R.string.CONFIG_BROWSABLE_CMESSAGE_PREFIX))) {
							cMessagePrefixes.add(key.substring(getString(R.string
								.CONFIG_BROWSABLE_CMESSAGE_PREFIX).length()));
							cMessageData.add(getIntent().getStringExtra(key));
						}
				}
				// The arrays are set even when empty.
				initPayAction.setcMsgPrefixes(cMessagePrefixes.toArray(new String[cMessagePrefixes.size()]));
				initPayAction.setcMsgData(cMessageData.toArray(new String[cMessageData.size()]));

				MultitaskAction multitaskAction = new MultitaskAction();
				// The deep-link action closes the screen and runs only the payment action, with an
				// empty non-context list.
				multitaskAction.setCloseScreen(true);
				multitaskAction.setNonContextActions(new NonContextAction[0]);
				multitaskAction.setContextAction(initPayAction);

				mScreenActivity.setDeepLinkAction(multitaskAction);
			}
		}
	}
}
