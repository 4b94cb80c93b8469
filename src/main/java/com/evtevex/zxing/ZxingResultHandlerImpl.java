package com.evtevex.zxing;

import android.content.Intent;

import com.evtevex.android.activities.BaseActivity;
import com.garlaro.android.ease.data.fabric.action.LaunchAction;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * Takes the capture activity's result (cancelled ones too) and opens the scanned code as a link,
 * as a LaunchAction does: the app's own links (…/show?screenId=…) open that screen, other links
 * the app that handles them.
 */
public class ZxingResultHandlerImpl implements ZxingResultHandler {

	private String mCode;

	@Override
	public boolean handleResult(final int requestCode, final int resultCode, final Intent data) {
		final IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		// Null means the request code is not the scanner's, so the result is left for other
		// handlers.
		if (result == null) {
			return false;
		}
		// The contents are null when the scan was cancelled, so execute then launches nothing.
		mCode = result.getContents();
		return true;
	}

	@Override
	public void execute(final BaseActivity activity) {
		final String code = mCode;
		// Cleared before launching, so one scan opens its link at most once.
		mCode = null;
		if (code != null) {
			final LaunchAction action = new LaunchAction();
			action.setUrl(code);
			activity.executeAction(action);
		}
	}

}
