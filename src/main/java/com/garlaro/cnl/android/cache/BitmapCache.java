/*
 * Keeps bitmaps in two layers: encoded bytes are written to a named PersistentCache on disk, and
 * decoded Bitmaps are held in an in-memory LRUCache sized in bytes. put writes to disk first and
 * then decodes into memory, while get reads only the memory layer, whose create override falls
 * back to decoding a file from persCache. A static, synchronized registry allows one instance per
 * name, and each name also owns the PersistentCache of the same name.
 */
package com.garlaro.cnl.android.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garlaro.cnl.android.cache.persistent.PersistentCache;
import com.garlaro.cnl.android.cache.temporary.algorithms.LRUCache;
import com.garlaro.cnl.android.utils.CryptoUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The bitmap cache class is based on {@link PersistentCache} and uses {@link LRUCache} to cache
 * bitmaps in memory. <br>
 * Difference between this cache and separate {@link PersistentCache} and {@link LRUCache} is, that it
 * encodes/decodes bitmaps automatically, so requires only one call to store or retrieve data.
 */
public class BitmapCache implements IObjectCache<Bitmap>
{
   /**
    * Keyed by the caller's raw key; persCache hashes keys itself.
    */
   private LRUCache<String, Bitmap> tempCache;
   private PersistentCache persCache;

   @Override
   public Bitmap get(String key)
   {
      return tempCache.get(key);
   }

   /** {@inheritDoc} key doesn't have to be md5-hashed to get bitmap */
   @Override
   public void put(String key, byte[] data)
   {
      // Bytes are persisted before decoding, so data that BitmapFactory cannot decode stays on
      // disk while nothing is added to memory.
      persCache.put(key, data);
      Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
      if (bitmap != null)
         tempCache.put(key, bitmap);
   }

   @Override
   public void remove(String key)
   {
      tempCache.remove(key);

      persCache.remove(key);
   }

   @Override
   public void removeOlder(long time)
   {
      // Only disk files are pruned; bitmaps already in tempCache remain.
      persCache.removeOlder(time);
   }

   @Override
   public void removeAll()
   {
      tempCache.evictAll();
      persCache.removeAll();
   }

   @Override
   public PersistentCache getPersistentCache()
   {
      return persCache;
   }

   /**
    * Creates bitmap cache object that can be obtained later with same name by calling {@link BitmapCache#getCache(String)}.
    */
   public static synchronized BitmapCache createCache(Context context, String name)
   {
      if (context == null || name == null)
         throw new NullPointerException("context == null || name == null");

      if (cacheMap.containsKey(name))
         throw new IllegalStateException("Bitmap cache " + name + " already exists");

      // The constructor calls PersistentCache.createCache, which throws for an existing name;
      // checking here first keeps a half-built cache out of cacheMap.
      if (PersistentCache.getCache(name) != null)
         throw new IllegalStateException("Persistent cache "
                  + name
                  + " already exists. It cannot be linked with new bitmap cache.");

      // DEFAULT_SIZE gives a memory limit of a quarter of the heap and a disk limit of 1% of
      // storage through PersistentCache.setMaxSize.
      BitmapCache cache = new BitmapCache(context, name, DEFAULT_SIZE, DEFAULT_SIZE);
      cacheMap.put(name, cache);
      return cache;
   }

   public static synchronized BitmapCache createCache(Context context)
   {
      return createCache(context, PersistentCache.DEFAULT_CACHE_NAME);
   }

   public static synchronized BitmapCache getCache()
   {
      return getCache(PersistentCache.DEFAULT_CACHE_NAME);
   }

   public static synchronized BitmapCache getCache(String name)
   {
      return cacheMap.get(name);
   }

   @Override
   public synchronized void setMaxSize(int maxTempSize, long maxPersSize)
   {
      tempCache.setSize(maxTempSize);
      persCache.setMaxSize(maxPersSize);
   }

   /**
    * Guarded by the static synchronized methods; names are unique keys.
    */
   private static Map<String, BitmapCache> cacheMap = new HashMap<String, BitmapCache>();

   private BitmapCache(Context context, String name, int maxTempSize, long maxPersSize)
   {
      if (context == null)
         throw new IllegalStateException("Context == null");

      if (maxTempSize == DEFAULT_SIZE)
      {
         // a quarter of the VM heap limit
         long maxMemory = Runtime.getRuntime().maxMemory();
         // For example, a maxMemory of 268435456 bytes gives 67108864 bytes for the memory layer.
         double perc025 = maxMemory * 0.25;
         this.tempCache = getTempCache((int) Math.round(perc025));
      }
      else
         this.tempCache = getTempCache(maxTempSize);

      this.persCache = PersistentCache.createCache(context, name);
      this.persCache.setMaxSize(maxPersSize);
   }

   private LRUCache<String, Bitmap> getTempCache(int maxMemory)
   {
      return new LRUCache<String, Bitmap>(maxMemory)
      {
         @Override
         protected int sizeOf(String key, Bitmap value)
         {
            if (value == null)
            {
               System.err.println("Sizeof value is null");
               return 0;
            }

            // For example, a 100x50 ARGB_8888 bitmap has 400 row bytes, so 400 * 50 = 20000 bytes
            // count against the limit.
            return value.getRowBytes() * value.getHeight();
         }

         @Override
         protected Bitmap create(String key)
         {
            if (persCache != null)
            {
               // The key is md5-hashed here, and getFile hashes again; it returns null when the
               // file is absent or fails its store-time check.
               File bitmapFile = persCache.getFile(CryptoUtils.md5(key.getBytes()));
               if (bitmapFile != null && bitmapFile.exists())
                  return BitmapFactory.decodeFile(bitmapFile.getPath());
               else
                  return null;
            }
            else
               return super.create(key);
         }

         // Evicted bitmaps need no cleanup because their bytes remain in persCache.
         @Override
         protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue)
         {
         }
      };
   }
}
