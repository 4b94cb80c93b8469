/*
 * Stand-in correction for Robolectric's wake lock shadow (test-only): its acquire() is not
 * synchronized while release() is, so a lock taken on one thread and released on another (as
 * OfflineItemsController does) can throw ConcurrentModificationException. Android's WakeLock
 * synchronizes both.
 */
package apistub;

import android.os.PowerManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

@Implements( PowerManager.WakeLock.class )
public class SyncWakeLockShadow extends ShadowPowerManager.ShadowWakeLock {

	@Implementation
	@Override
	protected synchronized void acquire() {
		super.acquire();
	}
}
