/*
 * Lazily creates and caches one result handler and one scanner, each loaded by class name through
 * its public no-argument constructor. If loading fails, the error is printed and a do-nothing
 * implementation is cached instead, so callers get a usable object without null checks.
 */
package com.evtevex.zxing;

import android.content.Context;
import android.content.Intent;

import com.evtevex.android.activities.BaseActivity;

import java.lang.reflect.Constructor;

public class ZxingResolver {

	private static ZxingResultHandler zxingResultHandler;
	private static ZxingScanner zxingScanner;

	public static ZxingResultHandler getResultHandler() {

		if (zxingResultHandler == null) {
			try {
				final Class<?> clazz = Class.forName("com.evtevex.zxing.ZxingResultHandlerImpl");
				final Constructor<?> constructor = clazz.getConstructor();
				constructor.setAccessible(true);
				zxingResultHandler = (ZxingResultHandler) constructor.newInstance();
			} catch (final Exception e) {
				e.printStackTrace();
			}

			if (zxingResultHandler == null) {
				// Fallback returns false for every result and ignores execute.
				zxingResultHandler = new ZxingResultHandler() {

					@Override
					public boolean handleResult(final int requestCode, final int resultCode,
							final Intent data) {
						return false;
					}

					@Override
					public void execute(final BaseActivity activity) {
					}
				};
			}
		}

		return zxingResultHandler;
	}

	public static ZxingScanner getZxingScanner() {
		if (zxingScanner == null) {
			try {
				final Class<?> clazz = Class.forName("com.evtevex.zxing.ZxingScannerImpl");
				final Constructor<?> constructor = clazz.getConstructor();
				constructor.setAccessible(true);
				zxingScanner = (ZxingScanner) constructor.newInstance();
			} catch (final Exception e) {
				e.printStackTrace();
			}

			if (zxingScanner == null) {
				// Fallback ignores every start request.
				zxingScanner = new ZxingScanner() {

					@Override
					public void startZxingScanner(final Context context, final boolean front) {
					}
				};
			}
		}

		return zxingScanner;
	}

}
