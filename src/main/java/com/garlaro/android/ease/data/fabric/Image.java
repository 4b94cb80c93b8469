/*
 * Describes an image that can come from inline bytes, a packaged asset file or a URL, together
 * with an optional target density, and turns it into a Bitmap or Drawable. getBitmap tries the
 * sources in a fixed order and returns null when none yields a bitmap. The static helpers map a
 * Density to a dpi value, and on large and xlarge screens they step the dpi down one bucket so the
 * image is drawn bigger. getDrawable ties these together by loading the bitmap and tagging its
 * density before wrapping it.
 */
package com.garlaro.android.ease.data.fabric;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.garlaro.android.ease.data.Base64;
import com.garlaro.android.ease.data.fabric.Types.Density;
import com.garlaro.android.ease.net.ImageLoader;
import com.garlaro.android.ease.net.ImageRequest;
import com.evtevex.android.crashlytics.SCCrashlytics;

import pl.mobiparking.R;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Image {

	private String	mUrl;

	/**
	 * Inline image bytes; when present they take priority over the asset file and the URL in
	 * getBitmap.
	 */
	private byte[]	mData;

	private String	mMimeType;

	private String	mAssetsFile;

	/**
	 * Null or DEFAULT means "use the device's own density" in the helpers below.
	 */
	private Density	mDensity;

	/**
	 * Decodes the Base64 text straight into mData and replaces any bytes set earlier. The JSON
	 * property for this setter is "base64Data".
	 */
	public void setBase64Data(String data) {
		mData = Base64.decode(data, 0);
	}

	public void setMimeType(String mimeType) {
		this.mMimeType = mimeType;
	}

	public String getAssetsFile() {
		return mAssetsFile;
	}

	public void setAssetsFile(String assetsFile) {
		this.mAssetsFile = assetsFile;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

	public void setData(byte[] data) {
		mData = data;
	}

	public byte[] getData() {
		return mData;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getMimeType() {
		return mMimeType;
	}

	/**
	 * Maps each explicit bucket to its fixed dpi, for example HDPI gives 240. Null and DEFAULT
	 * both fall back to the device's densityDpi, and screen size plays no part here.
	 */
	public static int getDensityDpi(Context context, Density density) {
		if (density != null) {
			switch (density) {
				case LDPI:
					return DisplayMetrics.DENSITY_LOW; // 120

				case MDPI:
					return DisplayMetrics.DENSITY_MEDIUM; // 160

				case HDPI:
					return DisplayMetrics.DENSITY_HIGH; // 240

				case XHDPI:
					return DisplayMetrics.DENSITY_XHIGH; // 320

				case XXHDPI:
					return DisplayMetrics.DENSITY_XXHIGH; // 480

				default:
					return context.getResources().getDisplayMetrics().densityDpi;
			}
		} else {
			return context.getResources().getDisplayMetrics().densityDpi;
		}
	}

	/**
	 * With setMdpiForDefault set and no density, the device dpi is turned into the matching enum.
	 * A device dpi outside the five buckets (for example 213) leaves density null, and the bitmap
	 * is then left untouched. A DEFAULT density matches no case and also changes nothing.
	 */
	public static void setBitmapDensity(Context context, Density density, Bitmap bitmap, boolean setMdpiForDefault) {
		if ((setMdpiForDefault) && (density == null)) {
			switch (context.getResources().getDisplayMetrics().densityDpi) {
				case DisplayMetrics.DENSITY_LOW:
					density = Density.LDPI;
					break;

				case DisplayMetrics.DENSITY_MEDIUM:
					density = Density.MDPI;
					break;

				case DisplayMetrics.DENSITY_HIGH:
					density = Density.HDPI;
					break;

				case DisplayMetrics.DENSITY_XHIGH:
					density = Density.XHDPI;
					break;

				case DisplayMetrics.DENSITY_XXHIGH:
					density = Density.XXHDPI;
					break;
			}
		}

		if (density != null) {
			// Small and normal screens map to 0, large to 1 and xlarge to 2.
			int layout = (context.getResources().getConfiguration().screenLayout) & Configuration.SCREENLAYOUT_SIZE_MASK;

			int screenSize = 0;
			if (layout == Configuration.SCREENLAYOUT_SIZE_LARGE)
				screenSize = 1;
			if (layout == Configuration.SCREENLAYOUT_SIZE_XLARGE)
				screenSize = 2;

			// On larger screens each density is tagged one bucket lower, so Android scales the
			// bitmap up when drawing. For example, XHDPI on an xlarge screen is tagged 160 instead
			// of 320. LDPI is never lowered, and MDPI goes no lower than 120.
			switch (density) {
				case LDPI:
					bitmap.setDensity(DisplayMetrics.DENSITY_LOW);
					break;

				case MDPI:
					if (screenSize == 0)
						bitmap.setDensity(DisplayMetrics.DENSITY_MEDIUM);
					else if (screenSize == 1)
						bitmap.setDensity(DisplayMetrics.DENSITY_LOW);
					else if (screenSize == 2)
						bitmap.setDensity(DisplayMetrics.DENSITY_LOW);

					break;

				case HDPI:
					if (screenSize == 0)
						bitmap.setDensity(DisplayMetrics.DENSITY_HIGH);
					else if (screenSize == 1)
						bitmap.setDensity(DisplayMetrics.DENSITY_MEDIUM);
					else if (screenSize == 2)
						bitmap.setDensity(DisplayMetrics.DENSITY_LOW);

					break;

				case XHDPI:
					if (screenSize == 0)
						bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
					else if (screenSize == 1)
						bitmap.setDensity(DisplayMetrics.DENSITY_HIGH);
					else if (screenSize == 2)
						bitmap.setDensity(DisplayMetrics.DENSITY_MEDIUM);

					break;

				case XXHDPI:
					if (screenSize == 0)
						bitmap.setDensity(DisplayMetrics.DENSITY_XXHIGH);
					else if (screenSize == 1)
						bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
					else if (screenSize == 2)
						bitmap.setDensity(DisplayMetrics.DENSITY_HIGH);

					break;
			}
		}
	}

	/**
	 * Returns the same dpi that setBitmapDensity would tag, without needing a bitmap. For example,
	 * HDPI on a large screen gives 160. Null and DEFAULT fall through to the device's densityDpi
	 * at the end.
	 */
	public static int calculateDensity(Context context, Density density) {
		if (density != null) {
			int layout = (context.getResources().getConfiguration().screenLayout) & Configuration.SCREENLAYOUT_SIZE_MASK;

			int screenSize = 0;
			if (layout == Configuration.SCREENLAYOUT_SIZE_LARGE)
				screenSize = 1;
			if (layout == Configuration.SCREENLAYOUT_SIZE_XLARGE)
				screenSize = 2;

			switch (density) {
				case LDPI:
					return DisplayMetrics.DENSITY_LOW;

				case MDPI:
					if (screenSize == 0)
						return DisplayMetrics.DENSITY_MEDIUM; // 160
					else if (screenSize == 1)
						return DisplayMetrics.DENSITY_LOW; // 120
					else if (screenSize == 2)
						return DisplayMetrics.DENSITY_LOW; // 120

					break;

				case HDPI:
					if (screenSize == 0)
						return DisplayMetrics.DENSITY_HIGH; // 240
					else if (screenSize == 1)
						return DisplayMetrics.DENSITY_MEDIUM; // 160
					else if (screenSize == 2)
						return DisplayMetrics.DENSITY_LOW; // 120

					break;

				case XHDPI:
					if (screenSize == 0)
						return DisplayMetrics.DENSITY_XHIGH; // 320
					else if (screenSize == 1)
						return DisplayMetrics.DENSITY_HIGH; // 240
					else if (screenSize == 2)
						return DisplayMetrics.DENSITY_MEDIUM; // 160

					break;

				case XXHDPI:
					if (screenSize == 0)
						return DisplayMetrics.DENSITY_XXHIGH; // 480
					else if (screenSize == 1)
						return DisplayMetrics.DENSITY_XHIGH; // 320
					else if (screenSize == 2)
						return DisplayMetrics.DENSITY_HIGH; // 240

					break;
			}
		}

		return context.getResources().getDisplayMetrics().densityDpi;
	}

	/**
	 * Tries the sources in order: inline bytes, then the asset file (prefixed with ASSETS_PREFIX),
	 * then the URL. The file and the URL are only tried when loadIfNeeded is true. Inline bytes
	 * are decoded with zero size hints, so requestedWidth, requestedHeight and thumbBounds only
	 * affect the loaders.
	 */
	public Bitmap getBitmap(Context context, boolean loadIfNeeded, int requestedWidth, int requestedHeight, Point thumbBounds) {

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;

		try {
			// Try to create bitmap from given data
			if (mData != null) {
				return ImageRequest.prepareBitmap(context, mData, 0, 0);
			}

			// Load bitmap just when needed
			if (loadIfNeeded) {

				if (mAssetsFile != null) {
					// Try to load bitmap from file
					final String assetsPath = context.getResources().getString(R.string.ASSETS_PREFIX) + mAssetsFile;
					// If the asset load returns null, the code falls through to the URL rather
					// than giving up.
					Bitmap bitmap = ImageLoader.loadAssetsImage(context, assetsPath, requestedWidth, requestedHeight, mDensity, thumbBounds);

					if (bitmap != null) {
						return bitmap;
					}
				}

				if (mUrl != null) {
					// A temporary photo URL takes its own loader only when thumbnail bounds are
					// given. Without bounds it goes through loadAssetsImage like any other URL.
					if ((thumbBounds != null) && (mUrl.startsWith(context.getResources().getString(R.string.TMP_PHOTOS_PREFIX)))) {
						return ImageLoader.loadTmpPhoto(context, mUrl, requestedWidth, requestedHeight, thumbBounds, getDensityDpi(context, mDensity), false);
					}

					return ImageLoader.loadAssetsImage(context, mUrl, requestedWidth, requestedHeight, mDensity, thumbBounds);
				}
			}
		} catch (Resources.NotFoundException e) {
		} catch (OutOfMemoryError e) {
			// Logs the size or the source that ran out of memory before recording the error, and
			// null is then returned.
			if (mData != null)
				SCCrashlytics.log("Data length: " + mData.length);
			else
				SCCrashlytics.log("Url: " + mUrl + " assetsFile: " + mAssetsFile);

			SCCrashlytics.logException(e);
		}

		return null;
	}

	/**
	 * Loads with no size limits and no thumbnail bounds.
	 */
	public Bitmap getBitmap(Context context, boolean loadIfNeeded) {
		return getBitmap(context, loadIfNeeded, 0, 0, null);
	}

	/**
	 * Passes false for setMdpiForDefault, so an image with no density keeps whatever density its
	 * loader gave it. Any exception, including one from wrapping the bitmap, turns into a null
	 * result.
	 */
	public Drawable getDrawable(Context context, boolean loadFromAssetsIfNeeded) {
		Drawable drawable = null;

		try {
			Bitmap bitmap = getBitmap(context, loadFromAssetsIfNeeded);

			if (bitmap != null) {
				setBitmapDensity(context, getDensity(), bitmap, false);

				drawable = new BitmapDrawable(context.getResources(), bitmap);
			}
		} catch (Exception e) {
			drawable = null;
		}

		return drawable;
	}

	public Density getDensity() {
		return mDensity;
	}

	public void setDensity(Density density) {
		this.mDensity = density;
	}

}
