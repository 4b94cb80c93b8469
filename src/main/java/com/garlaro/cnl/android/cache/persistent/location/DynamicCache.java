/*
 * Chooses the cache folder by storage state. It uses the app's internal cache when external
 * storage is not mounted and the external cache directory otherwise, with an optional per-item
 * subfolder. Folders under external storage get a ".nomedia" file. The size limit is whatever
 * setMaxSize stored, unless it equals IObjectCache.DEFAULT_SIZE, in which case getMaxSize derives
 * it from the current volume.
 */
package com.garlaro.cnl.android.cache.persistent.location;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.garlaro.cnl.android.cache.IObjectCache;
import com.garlaro.cnl.android.qaccelerator.QA;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

public class DynamicCache implements ICacheLocation {
	private long maxSize;

	@Override
	public File getRootFolder(Context context, String itemName) {
		File out;
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			out = context.getCacheDir();
			if (itemName != null && !itemName.equals("")) {
				out = new File(out, itemName);
				if(!out.exists()) out.mkdir();
			}
			QA.ix("Internal cache directory: " + out.getAbsolutePath());
		} else {
			try {
				// The method is looked up by reflection. If it is absent, throws, or returns
				// something other than a File, control falls through to the path built by hand
				// below.
				Method getExternalCacheDir = context.getClass().getMethod("getExternalCacheDir");
				Object invokation = getExternalCacheDir.invoke(context);
				if (invokation instanceof File) {
					out = (File) invokation;
					if (itemName != null && !itemName.equals("")) {
						out = new File(out, itemName);
						if(!out.exists()) out.mkdirs();
					}
					QA.ix("External cache directory (API >= 8): " + out.getAbsolutePath());
					createNoMediaFile(out);
					return out;
				}
			} catch (Exception e) {}

			// The hand-built path follows the external cache layout: <external
			// storage>/Android/data/<package>/cache/<itemName>.
			StringBuilder sb = new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath());
			sb.append("/Android/data/").append(context.getPackageName()).append("/cache/");
			if (itemName != null && !itemName.equals("")) { sb.append(itemName); }
			out = new File(sb.toString());
			if(!out.exists()) out.mkdirs();
			QA.ix("External cache directory (API < 8): " + out.getAbsolutePath());
		}
		createNoMediaFile(out);
		return out;
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public long getMaxSize(Context context) {
		long out = maxSize;
		// IObjectCache.DEFAULT_SIZE means automatic sizing: 1% of the volume's total size. For
		// example, 4,000,000,000 bytes gives 40,000,000.
		if (out==IObjectCache.DEFAULT_SIZE) {
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				StatFs fileStats = new StatFs(context.getCacheDir().getAbsolutePath());
				// Casting to long before multiplying keeps block size times block count from
				// overflowing int.
				out = (long) fileStats.getBlockSize() * fileStats.getBlockCount();
				out = Math.round(((double)out) * 0.01);
			} else {
				StatFs fileStats = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
				out = (long) fileStats.getBlockSize() * fileStats.getBlockCount();
				out = Math.round(((double)out) * 0.01);
			}
		}
		return out;
	}

	@Override
	public void setMaxSize(long maxSize) {
		this.maxSize = maxSize;
	}
	
	@Override
	public boolean createNoMediaFile(File out) {
		// Only folders under the external storage root get the marker, and internal cache folders
		// return false.
		if (out.getAbsoluteFile().toString().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
			try {
				File noMedia = new File(out, ".nomedia");
				// Evaluating this log message already creates the file when it is missing, so the
				// next line normally finds it and returns true.
				QA.ix("createNoMediaFile(): " + ((!noMedia.exists()) ? noMedia.createNewFile() : true));
				return (!noMedia.exists()) ? noMedia.createNewFile() : true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
}
