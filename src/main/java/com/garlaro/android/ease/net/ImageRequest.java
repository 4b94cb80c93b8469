package com.garlaro.android.ease.net;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;

import com.garlaro.android.ease.net.apiclient.ResponseListener;
import com.evtevex.android.crashlytics.SCCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Request that fetches image data. Be sure to release the bitmap after it no
 * longer needed not to cause memory leaks.
 * 
 */
public class ImageRequest extends Request {
	private int mMinWidth;
	private int mMinHeight;
	private ResponseListener mResponseListener;

	public ImageRequest(String url) {
		super(url);
	}

	public ImageRequest(String url, int minWidth, int minHeight) {
		super(url);

		mMinWidth = minWidth;
		mMinHeight = minHeight;
	}

	public void setResponseListener(ResponseListener responseListener) {
		mResponseListener = responseListener;
	}

	public ResponseListener getResponseListener() {
		return mResponseListener;
	}

	public int getMinWidth() {
		return mMinWidth;
	}

	public int getMinHeight() {
		return mMinHeight;
	}

	/**
	 * Decodes from a byte array at full ARGB_8888 quality; zero for both sizes decodes the image
	 * as is, with no bounds pass and no scaling.
	 */
	public static Bitmap prepareBitmap(Context context, byte[] data, int reqWidth, int reqHeight) {
		return prepareBitmap(context, 0, data, null, reqWidth, reqHeight, Bitmap.Config.ARGB_8888, null, 0, false);
	}
	
	public static Bitmap prepareBitmap(Context context, InputStream in, int reqWidth, int reqHeight) {
		return prepareBitmap(context, 0, null, in, reqWidth, reqHeight, Bitmap.Config.ARGB_8888, null, 0, false);
	}

	/**
	 * When out_size is given with a non-null context, nothing is decoded and null is returned;
	 * only the image size is written into out_size.
	 */
	public static Bitmap prepareBitmap(Context context, InputStream in, int reqWidth, int reqHeight, Point out_size, int correctionDensityDPI, boolean crop) {
		return prepareBitmap(context, 0, null, in, reqWidth, reqHeight, Bitmap.Config.ARGB_8888, out_size, correctionDensityDPI, crop);
	}
	
	public static Bitmap prepeareBitmap(Context context, int resId, int reqWidth, int reqHeight, Bitmap.Config preferredConfig) {
		return prepareBitmap(context, resId, null, null, reqWidth, reqHeight, preferredConfig, null, 0, false);
	}
	
	public static Bitmap prepeareBitmap(Context context, int resId, int reqWidth, int reqHeight, Bitmap.Config preferredConfig, Point out_size, int correctionDensityDPI) {
		return prepareBitmap(context, resId, null, null, reqWidth, reqHeight, preferredConfig, out_size, correctionDensityDPI, false);
	}

	/**
	 * Decodes a resource, then crops it to the fill aspect ratio and scales it so the result
	 * covers widthToFill by heightToFill; filterX and filterY pick where along the surplus the
	 * crop starts, 0 for the start edge and 1 for the far edge.
	 */
	public static Bitmap prepareBackgroundBitmap(Context context, int resourceId, int widthToFill, int heightToFill, float filterX, float filterY, Bitmap.Config config) {
		Bitmap layerBitmap;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = config;
		options.inJustDecodeBounds = true;

		BitmapFactory.decodeResource(context.getResources(), resourceId, options);

		// minimal size of the resized image
		int resizedWidth = getResizedWidth(widthToFill, heightToFill, options.outWidth, options.outHeight);
		int resizedHeight = getResizedHeight(widthToFill, heightToFill, options.outWidth, options.outHeight);

		// examine sampleSize parameter to get bitmap with size bigger than the resized image
		options.inSampleSize = findBestSampleSize(options.outWidth, options.outHeight, resizedWidth, resizedHeight);

		options.inJustDecodeBounds = false;
		options.inPurgeable = true;
		layerBitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, options);

		if (layerBitmap == null) {
			return null;
		}

		int extractedWidth = layerBitmap.getWidth();
		int extractedHeight = layerBitmap.getHeight();

		float scaleX = 1;
		float scaleY = 1;

		// A zero heightToFill makes this aspect infinite or NaN, so both sizes must be positive
		// here.
		float backgroundAspect = ((float) widthToFill / (float) heightToFill);
		// A source wider than the target keeps full height and trims width; for example 1000x500
		// into 400x400 keeps a 500x500 window, scaled by 0.8.
		if ((((float) extractedWidth) / ((float) extractedHeight)) > backgroundAspect) {//crop width
			int effectiveWidth = (int) (((float) extractedHeight) * backgroundAspect);
			scaleX = ((float) widthToFill / (float) effectiveWidth);
			Matrix matrix = new Matrix();
			matrix.setScale(scaleX, scaleX);
			// filterX times the surplus width gives the left edge of the window, so 0.5 with 500
			// surplus pixels starts at x = 250.
			layerBitmap = Bitmap.createBitmap(layerBitmap, (int) (((float) (extractedWidth - effectiveWidth)) * filterX), 0, effectiveWidth, extractedHeight, matrix, false);
		} else {//crop height
			int effectiveHeight = (int) (((float) extractedWidth) / backgroundAspect);
			scaleY = ((float) heightToFill / (float) effectiveHeight);
			Matrix matrix = new Matrix();
			matrix.setScale(scaleY, scaleY);
			layerBitmap = Bitmap.createBitmap(layerBitmap, 0, (int) (((float) (extractedHeight - effectiveHeight)) * filterY), extractedWidth, effectiveHeight, matrix, false);
		}

		return layerBitmap;
	}

	/**
	 * Exactly one source is used, in priority order: resource id (needs a context and resId > 0),
	 * then data, then the stream. OutOfMemoryError is logged and turned into a null result, so
	 * callers must handle null.
	 */
	private static Bitmap prepareBitmap(Context context, int resId, byte[] data, InputStream in, int reqWidth, int reqHeight, Bitmap.Config preferredConfig, Point out_size, int correctionDensityDPI, boolean crop) {
		Bitmap bm = null;
		BitmapFactory.Options opt = new BitmapFactory.Options();

		try {
			// Any size requirement or a size query needs a bounds pass before the real decode, so
			// the source must be readable twice.
			if (reqWidth != 0 || reqHeight != 0 || out_size != null) {
				// We've got dimensions requirements set.

				byte[] inData = null;
				// A stream can be read only once, so it is buffered fully into memory first. A
				// read failure leaves inData null and the result null.
				if (in != null) {
					// We've got InputStream as source so first we have to read it whole before it can be processed twice as Bitmap.
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					try {
						byte[] buffer = new byte[4096];
						int trasfered = 0;
						while ((trasfered = in.read(buffer)) != -1) {
							out.write(buffer, 0, trasfered);
						}

						inData = out.toByteArray();
					} catch (IOException e) {
						// TODO: maybe we should signal this?
					} finally {
						try {
							out.close();
						} catch (IOException e) {
						}
					}
				}

				// Decoding bounds first to get original width and height of the bitmap without allocating it.
				opt.inPreferredConfig = preferredConfig;
				opt.inJustDecodeBounds = true;

				if (resId > 0 && context != null) {
					// Bitmap is in resources now just get the bounds (allocates no memory).
					BitmapFactory.decodeResource(context.getResources(), resId, opt);
				} else if (data != null) {
					// Bitmap is in byte[] data now just get the bounds (allocates no memory).
					BitmapFactory.decodeByteArray(data, 0, data.length, opt);
				} else if (inData != null) {
					// Bitmap is in InputStream now just get the bounds (allocates no memory).
					BitmapFactory.decodeByteArray(inData, 0, inData.length, opt);
				}

				// Size query only: opt.outWidth and opt.outHeight hold the source size in pixels,
				// and bm stays null.
				if (out_size != null && context != null) {
					// We're not interested in decoding it we only need to know its size.

					out_size.set(opt.outWidth, opt.outHeight);
					if (correctionDensityDPI > 0) {
						int currentDensityDPI = context.getResources().getDisplayMetrics().densityDpi;
						// Rescales the size from correctionDensityDPI to the screen density, so a
						// 100 px image at 160 dpi reads as 200 on a 320 dpi screen.
						out_size.x = out_size.x * currentDensityDPI / correctionDensityDPI;
						out_size.y = out_size.y * currentDensityDPI / correctionDensityDPI;
					}
				} else {
					// First get expected size of the resized image
					int resizedWidth = getResizedWidth(reqWidth, reqHeight, opt.outWidth, opt.outHeight);
					int resizedHeight = getResizedHeight(reqWidth, reqHeight, opt.outWidth, opt.outHeight);

					// Now examine sampleSize parameter to get bitmap with size bigger than the resized image.
					opt.inSampleSize = findBestSampleSize(opt.outWidth, opt.outHeight, resizedWidth, resizedHeight);

					// Create final bitmap with specified inSampleSize
					opt.inJustDecodeBounds = false;
					opt.inPurgeable = true;

					if (resId > 0 && context != null) {
						// Decode the bitmap from resources.
						bm = BitmapFactory.decodeResource(context.getResources(), resId, opt);
					} else if (data != null) {
						// Decode the bitmap from byte[] data.
						bm = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
					} else if (inData != null) {
						// Decode the bitmap from the data read from InputStream.
						bm = BitmapFactory.decodeByteArray(inData, 0, inData.length, opt);
					}

					// inSampleSize only shrinks by powers of two, so the decoded size rarely
					// matches the target exactly and a final exact scale is needed.
					if (bm != null && (bm.getWidth() != resizedWidth || bm.getHeight() != resizedHeight)) {
						// We might need to perform some scaling now.

						// Scale and get the result
						Bitmap candidate = bm; // first assume no scaling took place...
						try {
							// If scaling throws, the sampled bitmap is kept as it is, not scaled.
							candidate = Bitmap.createScaledBitmap(bm, resizedWidth, resizedHeight, true);
						} catch (Exception e) {
							// we'll use the original bitmap
						}
						// Only recycle when a new bitmap was made; createScaledBitmap may return
						// the same instance.
						if (candidate != bm) {
							// recycle the original
							// FIXME: does it really help the GC?
							bm.recycle();
						}
						bm = candidate;
					}

					// We might need to crop result bitmap now.
					if (crop && bm != null && bm.getWidth() >= reqWidth && bm.getHeight() >= reqHeight) {
						// We might need to perform some cutting still.

						// Cut the data
						Bitmap candidate = Bitmap.createBitmap(bm, (bm.getWidth() - reqWidth) / 2, (bm.getHeight() - reqHeight) / 2, reqWidth, reqHeight);
						if (candidate != bm) {
							// Destroy unused bitmap
							// FIXME: does it really help the GC?
							bm.recycle();
						}
						bm = candidate;
					}
				}
			} else {
				// We just allocate the bitmap straightforward as it was expected to be very little in size.
				opt.inScaled = false;
				opt.inPreferredConfig = preferredConfig;

				if (resId > 0 && context != null) {
					// This resource decode ignores opt, so inScaled and the preferred config do
					// not apply to it.
					bm = BitmapFactory.decodeResource(context.getResources(), resId);
				} else if (data != null) {
					bm = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
				} else if (in != null) {
					bm = BitmapFactory.decodeStream(in, null, opt);
				}
			}
		} catch (OutOfMemoryError e) {
			String map_name = null;
			if (context != null) {
				try {
					// With resId 0 this lookup throws NotFoundException, and the name is logged as
					// null.
					map_name = context.getResources().getResourceEntryName(resId);
				} catch (Resources.NotFoundException resEx) {
					// Something is wrong but need not to crash because of that.
				}
			}
			SCCrashlytics.log("Resource: " + map_name + " data exists: " + (data != null) + " inputStream exists: " + (in != null));
			SCCrashlytics.logException(e);
			bm = null;
		}

		return bm;
	}

	/**
	 * Finds maximum possible size of the sample. The sample is the power value
	 * of 2. <code>(sw/sample >= tw && sh/sample >= th)</code>
	 * 
	 * If you set {@link BitmapFactory.Options#inSampleSize inSampleSize} to any
	 * value less than 1: 1, -1, -2, -99, etc. bitmap decoder will handle it as
	 * equal to 1. If you set it in range from 2 to 3 it will be as 2. From 4 to
	 * 7 - 4, etc. Hence as the result we get sampleSize value that always a
	 * power of 2.
	 * 
	 * @param sourceWidth
	 *            width of the source image
	 * @param sourceHeight
	 *            height of the source image
	 * @param targetWidth
	 *            expected width of the result image
	 * @param targetHeight
	 *            expected height of the result image
	 * @return maximum sample of the source image
	 */
	private static int findBestSampleSize(int sourceWidth, int sourceHeight, int targetWidth, int targetHeight) {
		int maxSize = 1;

		// A zero target size makes this ratio infinite, and the loop below is then bounded only by
		// float range.
		float widthRatio = (float) sourceWidth / (float) targetWidth;
		float heightRatio = (float) sourceHeight / (float) targetHeight;

		float sampleSize = Math.min(widthRatio, heightRatio);

		// load power value of 2 as long as sampleSize
		for (float i = 1; (i *= 2) <= sampleSize;) {
			maxSize = (int) i;
		}

		return maxSize;
	}

	/**
	 * Returns the width that covers the fill box while keeping the aspect ratio; 0 for a side
	 * means no limit on it. For example 400x300 to fill 200x200 gives 266 by 200.
	 */
	public static int getResizedWidth(int widthToFill, int heightToFill, int originalWidth, int originalHeight) {
		// no requirements - keep original width
		int resizedWidth = originalWidth;

		// resize bitmap
		if (widthToFill != 0 || heightToFill != 0) {

			if (widthToFill == 0 && heightToFill != 0) {
				// calculate width by ratio and image height
				resizedWidth = (int) ((double) originalWidth * ((double) heightToFill / (double) originalHeight));
			} else if (heightToFill == 0 && widthToFill != 0) {
				// let fill maximum width
				resizedWidth = widthToFill;
			} else {
				resizedWidth = widthToFill;
				// possibility to never fill whole image
				if ((int) ((double) widthToFill * ((double) originalHeight / (double) originalWidth)) < heightToFill) {
					resizedWidth = (int) ((double) heightToFill * ((double) originalWidth / (double) originalHeight));
				}
			}
		}

		return resizedWidth;
	}

	/**
	 * Height counterpart of getResizedWidth. Both use the same rules, so together they give one
	 * aspect-preserving cover size.
	 */
	public static int getResizedHeight(int widthToFill, int heightToFill, int originalWidth, int originalHeight) {
		// no requirements - keep original height
		int resizedHeight = originalHeight;

		// resize bitmap
		if (widthToFill != 0 || heightToFill != 0) {

			if (widthToFill == 0 && heightToFill != 0) {
				// let fill maximum height
				resizedHeight = heightToFill;
			} else if (heightToFill == 0 && widthToFill != 0) {
				// calculate height by ratio and image width
				resizedHeight = (int) ((double) originalHeight * ((double) widthToFill / (double) originalWidth));

			} else {
				resizedHeight = heightToFill;
				// possibility to never fill whole image
				if ((int) ((double) heightToFill * ((double) originalWidth / (double) originalHeight)) < widthToFill) {
					resizedHeight = (int) ((double) widthToFill * ((double) originalHeight / (double) originalWidth));
				}
			}
		}

		return resizedHeight;
	}
}
