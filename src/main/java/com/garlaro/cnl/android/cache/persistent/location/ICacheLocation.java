/*
 * Defines a cache storage location: its root folder, whether it is usable, its media marker and
 * its size limit.
 */
package com.garlaro.cnl.android.cache.persistent.location;

import android.content.Context;

import java.io.File;

public interface ICacheLocation {
	File getRootFolder(Context context, String itemName);
	boolean isAvailable();
	boolean createNoMediaFile(File out);
	long getMaxSize(Context context);
	void setMaxSize(long maxSize);
}
