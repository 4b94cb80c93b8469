/*
 * Adds FLAG_IMMUTABLE to PendingIntent flags on API 31 and above, where mutability must be
 * declared; older versions get the flags unchanged.
 */
package com.evtevex.android.offline;

import android.app.PendingIntent;
import android.os.Build;

public class PendingIntentFlagsProvider
{
	public static int getImmutable(int flags)
	{
		if (Build.VERSION.SDK_INT >= 31)
		{
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		return flags;
	}

	public static int getImmutable()
	{
		return getImmutable(0);
	}
}
