/*
 * Always places the cache on external storage, preferring the Context's external cache directory.
 * It falls back to a hand-built Android/data/<package>/cache path, with an optional per-item
 * subfolder and a ".nomedia" marker. isAvailable reports whether that storage is mounted, so
 * callers can check before using the folder. The size limit is returned exactly as set.
 */
package com.garlaro.cnl.android.cache.persistent.location;

import android.content.Context;
import android.os.Environment;

import com.garlaro.cnl.android.qaccelerator.QA;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

public class ExternalCache implements ICacheLocation {
	private long maxSize;

	@Override
	public File getRootFolder(Context context, String itemName) {
		File out;
		try {
			// The method is found by reflection. A missing method, an exception or a non-File
			// result all fall through to the manual path.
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
		
		StringBuilder sb = new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath());
		sb.append("/Android/data/").append(context.getPackageName()).append("/cache/");
		if (itemName != null && !itemName.equals("")) { sb.append(itemName); }
		out = new File(sb.toString());
		if(!out.exists()) out.mkdirs();
		QA.ix("External cache directory (API < 8): " + out.getAbsolutePath());
		createNoMediaFile(out);
		return out;
	}

	@Override
	public boolean isAvailable() {
		QA.ix("isAvailable(): " + (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())));
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}

	@Override
	public long getMaxSize(Context context) {
		return maxSize;
	}

	@Override
	public void setMaxSize(long maxSize) {
		this.maxSize = maxSize;
	}

	@Override
	public boolean createNoMediaFile(File out) {
		try {
			File noMedia = new File(out, ".nomedia");
			// The log expression creates the marker if needed, so the return line then sees it and
			// yields true. An IOException gives false.
			QA.ix("createNoMediaFile(): " + ((!noMedia.exists()) ? noMedia.createNewFile() : true));
			return (!noMedia.exists()) ? noMedia.createNewFile() : true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
}
