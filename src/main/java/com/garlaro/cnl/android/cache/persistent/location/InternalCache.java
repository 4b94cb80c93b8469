/*
 * Places the cache in the app's internal cache directory, adding an item subfolder when a
 * non-empty name is given. The size limit is returned exactly as set.
 */
package com.garlaro.cnl.android.cache.persistent.location;

import android.content.Context;

import com.garlaro.cnl.android.qaccelerator.QA;

import java.io.File;

public class InternalCache implements ICacheLocation {
	private long maxSize;
	
	@Override
	public File getRootFolder(Context context, String itemName) {
		File out = context.getCacheDir();
		if (itemName != null && !itemName.equals("")) {
			out = new File(out, itemName);
			if(!out.exists()) out.mkdirs();
		}
		QA.ix("Internal Cache: " + out.getAbsolutePath());
		return out;
	}

	@Override
	public boolean isAvailable() {
		// Internal storage is always available
		return true;
	}

	@Override
	public long getMaxSize(Context context) {
		return maxSize;
	}

	@Override
	public void setMaxSize(long maxSize) {
		this.maxSize = maxSize;
	}

	/**
	 * No ".nomedia" marker is created here, and false is always returned.
	 */
	@Override
	public boolean createNoMediaFile(File out) {
		return false;
	}	
}
