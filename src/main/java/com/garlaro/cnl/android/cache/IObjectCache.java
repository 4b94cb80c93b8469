package com.garlaro.cnl.android.cache;

import com.garlaro.cnl.android.cache.persistent.PersistentCache;

/**
 * Interface, that unifies methods of all object caches. For example {@link BitmapCache}.
 */
public interface IObjectCache<K>
{
   /** Disables limiting on cache size. */
   public static final int UNLIMITED_SIZE = -1;
   /** Disables limiting on file stored time. */
   public static final int UNLIMITED_TIME = -1;
   /** Sets 1% of files storage as cache size limit. */
   public static final int DEFAULT_SIZE = -2;

   /** Possibly null (if key was never cached before). */
   K get(String key);

   /**
    * @param key is md5-hashed automatically
    */
   void put(String key, byte[] data);

   /**
    * The key is given unhashed, the same as for put.
    */
   void remove(String key);

   /**
    * See {@link PersistentCache} for more info.
    *
    * @param newestMtime file will be removed if file date is not newer than this.
    */
   void removeOlder(long newestMtime);

   /**
    * Empties the cache. Size limits are left unchanged, and the cache stays usable.
    */
   void removeAll();

   /**
    * @param maxTempSize temporary cache limit (in memory).
    * @param maxPersSize physical memory cache limit (permanent storage cache). According to
    *           {@link #UNLIMITED_SIZE} and {@link #DEFAULT_SIZE}.
    */
   void setMaxSize(int maxTempSize, long maxPersSize);

   /**
    * Get cache used for caching data in filesystem.
    */
   PersistentCache getPersistentCache();
}
