/*
 * Loads bitmaps for URLs through tiers that share one static in-memory LRU cache. The asynchronous
 * loadImage checks memory first, then a named persistent disk cache, then the network through the
 * activity's RequestSender. Memory and disk hits are posted to the main looper before the listener
 * is called. The static helpers decode managed drawables, asset files, temporary photo files and
 * content URIs synchronously, and each reads and fills the same LRU under the same size-suffixed
 * key. mProcessedUrlSet holds keys whose network request is in flight, and a stored version number
 * decides when both caches are wiped.
 */
package com.garlaro.android.ease.net;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.appcompat.view.ContextThemeWrapper;

import com.garlaro.android.ease.activities.EASEActivity;
import com.garlaro.android.ease.analytics.LogAnalyticsResolver;
import com.garlaro.android.ease.data.fabric.Image;
import com.garlaro.android.ease.data.fabric.Types.Density;
import com.garlaro.android.ease.net.apiclient.ErrorResponse;
import com.garlaro.android.ease.net.apiclient.ResponseListener;
import com.garlaro.android.ease.net.apiclient.SuccessResponse;
import com.garlaro.android.ease.utils.ExecutorProvider;
import com.garlaro.android.ease.utils.FileUtils;
import com.garlaro.android.ease.utils.SettingsManager;
import com.garlaro.cnl.android.cache.persistent.PersistentCache;
import com.garlaro.cnl.android.cache.temporary.algorithms.LRUCache;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import pl.mobiparking.R;

public class ImageLoader {

    public static final String IMAGES_PERSISTENT_CACHE_NAME = "com.garlaro.android.ease.net.ImageLoader.PERSISTENT_CACHE_NAME";
    private static final String IMAGE_CACHE_VERSION_NUMBER_SETTINGS_KEY = "com.garlaro.android.ease.net.IMAGE_CACHE_VERSION_NUMBER_SETTINGS_KEY";
    /**
     * Share of the VM's maximum heap given to the memory cache; with a 256 MB heap the LRU holds
     * up to about 64 MB of bitmap pixels.
     */
    private static final float MAX_CACHE_FACTOR = 0.25f;

    /**
     * Static, so every ImageLoader instance and every static loader reads and writes the same
     * entries; eviction is by total byte size, not entry count.
     */
    private static LRUCache<String, Bitmap> sTempCache = new LRUCache<String, Bitmap>(getDefaultMaxCacheSize()) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Counts pixel bytes per bitmap: a 100x100 ARGB_8888 bitmap has 400 row bytes times
            // 100 rows, so it weighs 40,000 against the limit.
            return value.getRowBytes() * value.getHeight();
        }
    };
    /**
     * Built lazily by getImageErrorBitmap and then reused for every error callback.
     */
    private static Bitmap sImageErrorBitmap;

    /**
     * Synchronized because the worker thread adds keys while response callbacks remove them; a key
     * present here makes a non-refresh loadImage for that key return without any callback.
     */
    private Set<String> mProcessedUrlSet = Collections.synchronizedSet(new HashSet<String>());
    private RequestSender mRequestSender;
    private Context mContext;

    /**
     * Posts each runnable to a Handler on the main looper so listener calls for cache hits run on
     * the UI thread.
     */
    private Executor mMainThreadDelivery = new Executor() {

        private Handler mResponseHandler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable runnable) {
            mResponseHandler.post(runnable);
        }
    };

    private static int getDefaultMaxCacheSize() {
        return (int) (Runtime.getRuntime().maxMemory() * MAX_CACHE_FACTOR);
    }

    /**
     * Only an EASEActivity supplies both the application context and the request sender; for any
     * other context both stay null and loadImage does nothing, never calling the listener.
     */
    public ImageLoader(Context pContext) {
        if (pContext instanceof EASEActivity) {
            mContext = pContext.getApplicationContext();
            mRequestSender = ((EASEActivity) pContext).getRequestSender();
        }
    }

    public void loadImage(String pUrl, ImageLoaderListener pListener) {
        loadImage(pUrl, 0, 0, pListener, false);
    }

    public void loadImage(String pUrl, ImageLoaderListener pListener, final boolean refresh) {
        loadImage(pUrl, 0, 0, pListener, refresh);
    }

    /**
     * A zero width and height mean the natural size and share the plain URL key; with a size the
     * key and the decoded bitmap are both sized.
     */
    public void loadImage(final String pUrl, final int pRequestedWidth, final int pRequestedHeight,
                          final ImageLoaderListener pListener, final boolean refresh) {

        final String cacheKey = formKey(pUrl, pRequestedWidth, pRequestedHeight);

        if (mContext != null) {

            ExecutorProvider.getExecutor().execute(new Runnable() {

                @Override
                public void run() {

                    // Runs on the background executor, so even a memory hit reaches the listener
                    // asynchronously through the main-thread executor.
                    Bitmap cacheBitmap = sTempCache.get(cacheKey);

                    if (cacheBitmap != null) {
                        mMainThreadDelivery.execute(new Runnable() {

                            @Override
                            public void run() {
                                pListener.onImageLoaded(cacheBitmap, pUrl);
                            }
                        });
                    } else if (!mProcessedUrlSet.contains(cacheKey) || refresh) {

                        PersistentCache persistentCache = getPersistentCache(mContext);
                        // The disk cache is keyed by the bare URL, not the sized key, so one
                        // stored download serves every requested size.
                        InputStream persistentCacheStream = persistentCache.getStream(pUrl);

                        if (persistentCacheStream != null) {
                            final Bitmap persistentCacheBitmap;
                            try {
                                persistentCacheBitmap = ImageRequest.prepareBitmap(mContext, persistentCacheStream, pRequestedWidth, pRequestedHeight);
                            } finally {
                                try {
                                    persistentCacheStream.close();
                                } catch (IOException e) {
                                }
                            }

                            mMainThreadDelivery.execute(new Runnable() {

                                @Override
                                public void run() {

                                    // A null bitmap here means the cached bytes could not be
                                    // decoded, which is reported as an error with the shared error
                                    // bitmap.
                                    if (cacheKey != null && persistentCacheBitmap != null) {

                                        // Disk-cache bitmaps under the assets prefix are handed to
                                        // the listener but not kept in memory.
                                        if (!cacheKey.startsWith(mContext.getResources().getString(R.string.ASSETS_PREFIX))) {
                                            sTempCache.put(cacheKey, persistentCacheBitmap);
                                        }

                                        pListener.onImageLoaded(persistentCacheBitmap, pUrl);
                                    } else {
                                        pListener.onError(getImageErrorBitmap(mContext), pUrl);
                                    }

                                    mProcessedUrlSet.remove(cacheKey);
                                }
                            });
                        } else {
                            // Marked before the request is queued so a second call for the same
                            // key, arriving while this one is pending, is skipped at the check
                            // above.
                            mProcessedUrlSet.add(cacheKey);

                            ImageRequest imageRequest = new ImageRequest(pUrl, pRequestedWidth, pRequestedHeight);
                            imageRequest.setResponseListener(new ResponseListener() {

                                @Override
                                public void onSuccess(Request pRequest, SuccessResponse pSuccessResponse, int apiProcedureCode) {
                                    LogAnalyticsResolver.getInstance().logSuccessfulResponse(mContext, apiProcedureCode, pUrl);
                                    // A success without a bitmap is still reported through
                                    // onError, and the key is released either way.
                                    if (cacheKey != null && pSuccessResponse != null && pSuccessResponse.getResponseBitmap() != null) {

                                        // Asset-prefixed downloads are kept in memory only when a
                                        // width or height was requested; non-asset results are
                                        // always kept.
                                        if (!cacheKey.startsWith(mContext.getResources().getString(R.string.ASSETS_PREFIX)) || pRequestedWidth != 0 || pRequestedHeight != 0) {
                                            sTempCache.put(cacheKey, pSuccessResponse.getResponseBitmap());
                                        }

                                        pListener.onImageLoaded(pSuccessResponse.getResponseBitmap(), pUrl);
                                    } else {
                                        pListener.onError(getImageErrorBitmap(mContext), pUrl);
                                    }

                                    mProcessedUrlSet.remove(cacheKey);
                                }

                                @Override
                                public void onError(Request pRequest, ErrorResponse pErrorResponse, int apiProcedureCode, boolean nextRequest) {
                                    // The key is removed from mProcessedUrlSet here, so after a
                                    // network failure a later call for the same key loads again.
                                    mProcessedUrlSet.remove(cacheKey);
                                    LogAnalyticsResolver.getInstance().logBasicFailureResponse(mContext, pErrorResponse, apiProcedureCode, pUrl);
                                    pListener.onError(getImageErrorBitmap(mContext), pUrl);
                                }
                            });

                            mRequestSender.add(imageRequest);
                        }
                    }
                }
            });
        }
    }

    /**
     * Reads only the memory cache and starts no loading, so it returns null until some load has
     * stored the key.
     */
    public Bitmap demandImage(String pUrl) {
        return demandImage(pUrl, 0, 0, null);
    }

    public Bitmap demandImage(String pUrl, int pRequestedWidth, int pRequestedHeight, Config pPreferedConfig) {
        final String cacheKey = formKey(pUrl, pRequestedWidth, pRequestedHeight);
        return sTempCache.get(cacheKey);
    }

    public static void onAppUpdated(Context pContext) {
        clearImagesCache(pContext);
    }

    /**
     * The new number is always stored, but the caches are cleared only when it is higher: with 3
     * stored, 5 clears; with 2 stored, nothing clears and a later 3 clears again.
     */
    public static void updateImageVersionNumber(final Context pContext, final int pVersionNumber) {
        SettingsManager settingsManager = new SettingsManager(pContext, null);
        int currentCacheVersionNumber = settingsManager.getInt(IMAGE_CACHE_VERSION_NUMBER_SETTINGS_KEY, 0);
        settingsManager.set(IMAGE_CACHE_VERSION_NUMBER_SETTINGS_KEY, pVersionNumber);

        if (pVersionNumber > currentCacheVersionNumber) {
            clearImagesCache(pContext);
        }
    }

    /**
     * Clears on the background executor, so both caches may still return old entries right after
     * this method returns.
     */
    private static void clearImagesCache(final Context pContext) {
        ExecutorProvider.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                ImageLoader.getPersistentCache(pContext).removeAll();
                ImageLoader.sTempCache.evictAll();
            }
        });
    }

    /*
     * Do not call from UI thread!
     */
    public static Bitmap loadAssetsImage(Context pContext, String pUrl, int pRequestedWidth, int pRequestedHeight, Point maxImageSideSize) {
        return loadAssetsImage(pContext, pUrl, pRequestedWidth, pRequestedHeight, null, Config.ARGB_8888, maxImageSideSize, true);
    }

    /*
     * Do not call from UI thread!
     */
    public static Bitmap loadAssetsImage(Context pContext, String pUrl, int pRequestedWidth, int pRequestedHeight, Density pTargetDensity, Point maxImageSideSize) {
        return loadAssetsImage(pContext, pUrl, pRequestedWidth, pRequestedHeight, pTargetDensity, Config.ARGB_8888, maxImageSideSize, true);
    }

    /*
     * Do not call this function from UI thread!!!
     */
    private static Bitmap loadAssetsImage(Context pContext, String pUrl, int pRequestedWidth, int pRequestedHeight, Density pTargetDensity, final Config pPreferedConfig, Point maxImageSideSize, boolean saveInCache) {
        //Retrieving context, in case there has been passed Theme wrapper.
        if (pContext instanceof ContextThemeWrapper) {
            // Unwraps a theme wrapper to its base context before reading resources.
            pContext = ((ContextThemeWrapper) pContext).getBaseContext();
        }

        String assetsPrefix = pContext.getResources().getString(R.string.ASSETS_PREFIX);

        if (pUrl.startsWith(assetsPrefix)) {

            Bitmap bitmap = sTempCache.get(formKey(pUrl, pRequestedWidth, pRequestedHeight));
            if (bitmap != null) {
                return bitmap;
            }

            int resourceId = assetsUrlToResourceId(pContext, assetsPrefix, pUrl);

            if (resourceId != -1) {
                // When a maximum side size is given, the width and height bounds are passed as
                // zero so that the maximum side limits the decode instead.
                int outMaxWidth = maxImageSideSize != null ? 0 : pRequestedWidth;
                int outMaxHeight = maxImageSideSize != null ? 0 : pRequestedHeight;
                // With no target density given, XHDPI is used both for decoding and for the
                // density set below.
                int targetDensity = Image.getDensityDpi(pContext, pTargetDensity != null ? pTargetDensity : Density.XHDPI);
                bitmap = ImageRequest.prepeareBitmap(pContext, resourceId, outMaxWidth, outMaxHeight, pPreferedConfig, maxImageSideSize, targetDensity);

                //Updating bitmap view input density if bitmap is provided from managed resources.
                if (bitmap != null && EASEActivity.containsResource(resourceId) && pRequestedWidth == 0 && pRequestedHeight == 0) {
                    Image.setBitmapDensity(pContext, pTargetDensity != null ? pTargetDensity : Density.XHDPI, bitmap, false);
                }
            } else {
                try {
                    InputStream is = pContext.getResources().getAssets().open(getFileNameFromUrl(assetsPrefix, pUrl));

                    try {
                        bitmap = ImageRequest.prepareBitmap(pContext, is, pRequestedWidth, pRequestedHeight);
                    } finally {
                        is.close();
                    }
                } catch (IOException e) {

                }
            }

            if (saveInCache && bitmap != null) {
                sTempCache.put(formKey(pUrl, pRequestedWidth, pRequestedHeight), bitmap);
            }

            return bitmap;
        }

        // URLs without the assets prefix are not handled here and yield null.
        return null;
    }

    /**
     * Unlike the other loaders this neither reads nor fills the memory cache, and it only serves
     * managed drawable resources, returning null for anything else.
     */
    public static Bitmap loadResourcesImageForBackground(Context pContext, String pUrl, int pRequestedWidth, int pRequestedHeight, float pFilterX, float pFilterY, Config pPreferedConfig) {

        String assetsPrefix = pContext.getResources().getString(R.string.ASSETS_PREFIX);

        if (pUrl.startsWith(assetsPrefix)) {
            int resourceId = assetsUrlToResourceId(pContext, assetsPrefix, pUrl);

            if (resourceId != -1) {
                return ImageRequest.prepareBackgroundBitmap(pContext, resourceId, pRequestedWidth, pRequestedHeight, pFilterX, pFilterY, pPreferedConfig);
            }
        }

        return null;
    }

    /*
     * Do not call this function from UI thread!!!
     */
    public static Bitmap loadTmpPhoto(Context pContext, String pUrl, int pRequestedWidth, int pRequestedHeight, Point maxImageSideSize, int pCorrectionDensityDPI, boolean pSaveInCache) {

        String tmpPhotosPrefix = pContext.getResources().getString(R.string.TMP_PHOTOS_PREFIX);

        if (pUrl.startsWith(tmpPhotosPrefix)) {

            Bitmap bitmap = sTempCache.get(formKey(pUrl, pRequestedWidth, pRequestedHeight));
            if (bitmap != null) {
                return bitmap;
            }

            try {
                File tmpPhotosDir = new File(pContext.getFilesDir(), pContext.getString(R.string.taking_photos_tmp_folder));
                File fileIn = new File(tmpPhotosDir, getFileNameFromUrl(tmpPhotosPrefix, pUrl));

                String[] projection = {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.DATA};
                Uri imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                // Sorted by date taken, newest first, so the first row is the most recently taken
                // photo.
                Cursor cursor = pContext.getContentResolver().query(imagesUri, projection, null, null, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");

                File takenPhotoFile = null;
                if (cursor != null && cursor.moveToFirst()) {
                    takenPhotoFile = new File(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)));
                }

                //Copying recently taken photo if tmp file is empty or not created.
                if (!fileIn.exists() || fileIn.length() == 0) {
                    if (takenPhotoFile != null && takenPhotoFile.exists()) {
                        // Only a photo modified within the last 30 seconds is copied, so an older
                        // gallery image is not taken as the new photo.
                        if (System.currentTimeMillis() - takenPhotoFile.lastModified() < 30000) {
                            FileUtils.copyFiles(takenPhotoFile, fileIn);
                        }
                    }
                }

                //Deleting the taken photo once it has been copied to the tmp file.
                if (takenPhotoFile != null && takenPhotoFile.exists() && fileIn.exists() && takenPhotoFile.length() == fileIn.length()) {
                    pContext.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{takenPhotoFile.getPath()});
                    takenPhotoFile.delete();
                }

                if (cursor != null) {
                    cursor.close();
                }

                // Throws FileNotFoundException, an IOException, when no temporary file exists and
                // no photo was copied, so the method returns null.
                InputStream is = new FileInputStream(fileIn);

                try {
                    bitmap = ImageRequest.prepareBitmap(pContext, is, pRequestedWidth, pRequestedHeight, maxImageSideSize, pCorrectionDensityDPI, true);
                } finally {
                    is.close();
                }

                if (pSaveInCache && bitmap != null) {
                    sTempCache.put(formKey(pUrl, pRequestedWidth, pRequestedHeight), bitmap);
                }

                return bitmap;

            } catch (IOException e) {
                return null;
            }
        }

        return null;
    }

    /**
     * Decodes a content URI through a read-only file descriptor, reading and filling the shared
     * memory cache like the other loaders.
     */
    public static Bitmap loadContentPhoto(Context pContext, String pUrl, int pRequestedWidth, int pRequestedHeight, boolean pSaveInCache) {

        if (pUrl.startsWith(pContext.getString(R.string.CONTENT_PREFIX))) {

            Bitmap bitmap = sTempCache.get(formKey(pUrl, pRequestedWidth, pRequestedHeight));
            if (bitmap != null) {
                return bitmap;
            }

            try {
                ParcelFileDescriptor parcelFileDescriptor = pContext.getContentResolver().openFileDescriptor(Uri.parse(pUrl), "r");

                // The content resolver may return null instead of throwing, which is treated like
                // a missing file.
                if (parcelFileDescriptor == null) {
                    return null;
                }

                try {
                    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                    bitmap = ImageRequest.prepareBitmap(pContext, new FileInputStream(fileDescriptor), pRequestedWidth, pRequestedHeight);
                } finally {
                    // The descriptor is closed even when decoding fails; a failed close is
                    // ignored.
                    try {
                        parcelFileDescriptor.close();
                    } catch (IOException e) {
                    }
                }

                if (pSaveInCache && bitmap != null) {
                    sTempCache.put(formKey(pUrl, pRequestedWidth, pRequestedHeight), bitmap);
                }

                return bitmap;
            } catch (FileNotFoundException e) {
                return null;
            }
        }

        return null;
    }

    /**
     * Returns -1 as the not-found value when the file name matches no managed drawable; callers
     * fall back to assets.
     */
    public static int assetsUrlToResourceId(Context pContext, String pAssetsPrefix, String pUrl) {
        // Let's check if it is a managed drawable resource
        Integer drawableResId = EASEActivity.filenameToResourceId(pContext, getFileNameFromUrl(pAssetsPrefix, pUrl));
        if (drawableResId != null) {
            return drawableResId;
        } else {
            return -1;
        }
    }

    /**
     * Strips by length alone without checking that the prefix matches: with prefix "p/" and URL
     * "p/a.png" it returns "a.png".
     */
    public static String getFileNameFromUrl(String pAssetsPrefix, String pUrl) {

        return pUrl.substring(pAssetsPrefix.length());
    }

    /**
     * Reuses the cache registered under the fixed name or creates it, so all callers share one
     * disk cache.
     */
    public static PersistentCache getPersistentCache(Context pContext) {
        PersistentCache result = PersistentCache.getCache(IMAGES_PERSISTENT_CACHE_NAME);
        if (result == null) {
            result = PersistentCache.createCache(pContext, IMAGES_PERSISTENT_CACHE_NAME);
        }
        return result;
    }

    /**
     * Only a positive width or height adds a suffix: ("u", 200, 0) gives "u_200_0", while (0, 0)
     * or negative sizes give "u".
     */
    private static String formKey(String url, int width, int height) {
        if (width > 0 || height > 0) {
            return url + "_" + width + "_" + height;
        } else {
            return url;
        }
    }

    /**
     * Both callbacks receive the original URL rather than the sized cache key; onError always
     * carries the shared error bitmap.
     */
    public interface ImageLoaderListener {

        public void onImageLoaded(Bitmap pImageBitmap, String pUrl);

        public void onError(Bitmap pImageErrorBitmap, String pUrl);
    }

    /**
     * Draws the error drawable at alpha 128 of 255 into a new bitmap of the same size and config,
     * giving a half-transparent copy that every error reuses.
     */
    private static Bitmap getImageErrorBitmap(Context pContext) {
        if (sImageErrorBitmap == null) {
            Bitmap image = BitmapFactory.decodeResource(pContext.getResources(), R.drawable.ic_image_error);
            sImageErrorBitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), image.getConfig());
            Canvas canvas = new Canvas(sImageErrorBitmap);
            Paint paint = new Paint();
            paint.setAlpha(128);
            canvas.drawBitmap(image, 0, 0, paint);
        }

        return sImageErrorBitmap;
    }
}
