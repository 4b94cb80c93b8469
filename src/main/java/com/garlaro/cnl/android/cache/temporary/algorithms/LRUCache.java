package com.garlaro.cnl.android.cache.temporary.algorithms;

import android.util.LruCache;

/**
 * In-memory least-recently-used cache. Subclasses may override {@link #sizeOf}, {@link #create} and
 * {@link #entryRemoved} as for {@link LruCache}; the size can be changed later with {@link #setSize(int)}.
 */
public class LRUCache<K, V> extends LruCache<K, V>
{
   public LRUCache(int maxSize)
   {
      // maxSize must be positive. Unless sizeOf is overridden, it counts entries.
      super(maxSize);
   }

   /** Sets a new maximum size, evicting entries when the cache holds more. */
   public void setSize(int maxSize)
   {
      // A smaller size evicts least-recently-used entries at once.
      resize(maxSize);
   }
}
