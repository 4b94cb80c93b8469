/*
 * Handles activity results by request and result code, and runs actions on a BaseActivity.
 */
package com.evtevex.zxing;

import android.content.Intent;

import com.evtevex.android.activities.BaseActivity;

public interface ZxingResultHandler {
	boolean handleResult(int requestCode, int resultCode, Intent data);

	void execute(BaseActivity activity);
}
