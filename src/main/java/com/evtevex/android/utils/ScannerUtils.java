/*
 * Starts a scanner chosen by an enum name. The ZXing types go through ZxingResolver with a true or
 * false flag. The Atena type sends an intent carrying the parameters through IntentHelper.
 */
package com.evtevex.android.utils;

import android.content.Context;
import android.content.Intent;

import com.evtevex.android.R;
import com.evtevex.zxing.ZxingResolver;

import java.util.HashMap;
import java.util.Map;

public class ScannerUtils {

	public static void startScanner(Context context, String scannerType, Map<String, String> parameters) {
		// valueOf needs the exact constant name; an unknown name throws IllegalArgumentException
		// and null throws NullPointerException.
		ScannerType type = ScannerType.valueOf(scannerType);
		switch (type) {
			case ZXING_SCANNER:
				startZxingScanner(context, false);
				break;
			case ZXING_SCANNER_SIMPLE:
				// The simple variant differs from ZXING_SCANNER only by passing true.
				startZxingScanner(context, true);
				break;
			case ATENA_SCANNER:
				if (parameters != null) {
					// The map is copied into a HashMap, which is Serializable, so putExtra can
					// carry it.
					startAtenaScanner(context, new HashMap<>(parameters));
				} else {
					startAtenaScanner(context, null);
				}
				break;
		}
	}

	private static void startZxingScanner(Context context, boolean front) {
		ZxingResolver.getZxingScanner().startZxingScanner(context, front);
	}

	public static void startAtenaScanner(Context context, HashMap<String, String> parameters) {
		// The action comes from a resource; if no activity resolves it, IntentHelper starts
		// nothing.
		Intent intent = new Intent(context.getResources().getString(R.string.SHOW_ATENA_SCANNER_ACTION));
		intent.putExtra("com.evtevex.android.activities.EXTRA_CMSG_PARAMETERS", parameters);
		IntentHelper.startActivity(context, intent);
	}

	public enum ScannerType {
		ZXING_SCANNER, ZXING_SCANNER_SIMPLE, ATENA_SCANNER;
	}
}
