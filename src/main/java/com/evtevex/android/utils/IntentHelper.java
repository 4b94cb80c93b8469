/*
 * Starts an activity for an implicit intent. With exactly one match it starts the intent as is.
 * With several, it picks the first match from the app's own package and starts that activity by
 * explicit component. With no match it does nothing.
 */
package com.evtevex.android.utils;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class IntentHelper {
	public static void startActivity(Context context, Intent intent) {
		List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		// Zero matches starts nothing and raises no error.
		if (resolveInfoList.size() == 1) {
			context.startActivity(intent);
		} else if (resolveInfoList.size() > 1) {
			startActivityByResolveInfo(context, intent, resolveInfoList);
		}
	}

	private static void startActivityByResolveInfo(Context context, Intent intent, List<ResolveInfo>
		resolveInfoList) {
		ResolveInfo resolveInfo = findResolveInfo(context, resolveInfoList);

		if (resolveInfo == null) {
			// Several matches but none in this app's package raise ActivityNotFoundException.
			throw new ActivityNotFoundException("Unable to find activity");
		}

		ComponentName cn = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo
			.activityInfo.name);
		// Only the extras and the component go into the new intent; action, data, categories and
		// flags are not copied.
		Intent newIntent = new Intent();
		newIntent.putExtras(intent);
		newIntent.setComponent(cn);
		context.startActivity(newIntent);
	}

	private static ResolveInfo findResolveInfo(Context context, List<ResolveInfo> resolveInfoList) {
		ResolveInfo resolveInfo1 = null;
		String packageName = context.getApplicationContext().getPackageName();
		for (ResolveInfo resolveInfo : resolveInfoList) {
			// The first match from this package wins; later ones are ignored.
			if (resolveInfo.activityInfo.packageName.equals(packageName)) {
				resolveInfo1 = resolveInfo;
				break;
			}
		}
		return resolveInfo1;
	}
}
