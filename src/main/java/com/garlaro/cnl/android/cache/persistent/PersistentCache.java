package com.garlaro.cnl.android.cache.persistent;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.garlaro.cnl.android.cache.IObjectCache;
import com.garlaro.cnl.android.cache.persistent.algorithms.IReplacementAlgorithm;
import com.garlaro.cnl.android.cache.persistent.algorithms.LRU;
import com.garlaro.cnl.android.cache.persistent.location.DynamicCache;
import com.garlaro.cnl.android.cache.persistent.location.ICacheLocation;
import com.garlaro.cnl.android.cache.persistent.location.InternalCache;
import com.garlaro.cnl.android.qaccelerator.QA;
import com.garlaro.cnl.android.utils.CryptoUtils;
import com.garlaro.cnl.android.utils.StreamUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Class to handle file caching. Old files will be removed by one of replacement algorithms.<br>
 * Cache can be created in internal application folder (via {@link InternalCache} location) or on
 * any external storage (via {@link DynamicCache} location).<br>
 * If some files will be exceeding configured limit, they will be removed by used replace
 * algorithm.<br>
 * <b>Call {@link PersistentCache#saveState()} to persist state.</b>
 * <p>
 * {@link PersistentCache} caches file streams without any encoding/decoding.
 */
@SuppressWarnings(value = { "deprecation" })
public class PersistentCache
{
   // Name used by the overloads that take no cache name, here and in BitmapCache.
   public static final String DEFAULT_CACHE_NAME = "default";

   /**
    * Removes all files with date not newer than given time -> date <= mtime
    */
   public synchronized void removeOlder(final long mtime)
   {
      // Needs a writable location. Otherwise the method returns without removing anything.
      if (updateLocation(true))
      {
         File[] olderFiles = cacheFolder.listFiles(new FileFilter()
         {
             @Override
             public boolean accept(File pathname)
             {
                // Keeps directories and any path containing ".nomedia". Files dated exactly mtime
                // are removed.
                return !pathname.isDirectory() && !pathname.getAbsolutePath().contains(".nomedia")
                         && pathname.lastModified() <= mtime;
             }
         });

         // listFiles returns null when the folder is not a directory or cannot be read.
         if (olderFiles != null)
         {
            for (File file : olderFiles)
            {
               file.delete();
            }

            QA.ix(olderFiles.length + " removed.");
         }
      }
   }

   /**
    * Removes all contents of cache folder except .nomedia.
    */
   public synchronized void removeAll()
   {
      if (updateLocation(true))
      {
         File[] olderFiles = cacheFolder.listFiles(new FileFilter()
         {
             @Override
             public boolean accept(File pathname)
             {
                // Unlike removeOlder, directories are not excluded. File.delete removes a
                // directory only when it is empty.
                return cacheFolder.getAbsolutePath().contains(pathname.getParent())
                         && !pathname.getAbsolutePath().contains(".nomedia");
             }
         });

         if (olderFiles != null)
         {
            for (File file : olderFiles)
            {
               file.delete();
            }

            QA.ix(olderFiles.length + " removed.");
         }
      }
   }

   /**
    * Saves cache state so it can easily be restored.
    */
   public void saveState()
   {
      // Writes the algorithm state into cacheFolder; the constructor reads it back with readState.
      if (alg != null)
         alg.saveState(cacheFolder);
   }

   public synchronized File getFile(String key)
   {
      if (key == null)
         throw new NullPointerException("key == null");

      // File names are the MD5 of the key bytes in the default charset. Any key therefore maps to
      // a fixed-length name.
      String md5 = CryptoUtils.md5(key.getBytes());

      // A readable location is enough for a lookup.
      if (updateLocation(false))
      {
         File wantedFile = new File(cacheFolder, md5);
         QA.ix("Accessing file " + wantedFile.getAbsolutePath());
         if (wantedFile.exists())
         {
            // Only files with lastModified + storeTime earlier than now are returned. Other files
            // are deleted. With UNLIMITED_TIME (-1), any file modified before now passes.
            if (wantedFile.lastModified() + storeTime < System.currentTimeMillis())
            {
               // Records the hit so the replacement algorithm can rank files by use.
               if (alg != null)
                  alg.handleAccess(md5);

               return wantedFile;
            }
            else
            {
               QA.ix("Store time exceeded. Deleting file.");
               wantedFile.delete();
            }
         }
      }

      QA.ix("No such file.");
      return null;
   }

   /**
    * Return file for given key. If it is not found and forWrite is true, new empty file is
    * created and returned.<br>
    * Usage:
    * 
    * <pre>
    * File cachedFile = cache.getFile(someString);
    * if (cachedFile == null)
    * {
    *    File fileCache = cache.getFile(someString, true);
    *       ..
    *    write to file
    * }
    * else
    *    use used wanted file (do cache hit)
    * 
    * </pre>
    * 
    * @param key is used for both file names (for reading, and writting files).
    * @param forWrite whether to return file for write purpose or read
    *           purpose. <br/>
    * @return null if file doesn't exist (if forWrite parameter is false) or cannot be created/read
    *         due to errors.
    */
   public synchronized File getFile(String key, boolean forWrite)
   {
      if (key == null)
         throw new NullPointerException("key == null");

      // An existing file is returned even when forWrite is true, so the caller writes over it.
      File readFile = getFile(key);

      if (forWrite && readFile == null)
      {
         if (updateLocation(true))
         {
            String md5 = CryptoUtils.md5(key.getBytes());
            File file = new File(cacheFolder, md5);
            try
            {
               // createNewFile returns false if the file appeared in the meantime. That case falls
               // through to return null.
               if (file.createNewFile())
                  return file;
            }
            catch (IOException e)
            {
               return null;
            }
         }
         else
            return null;
      }
      else
         return readFile;

      return null;
   }

   /**
    * Get temporary file, which won't be stored in cache. File is deleted on VM exit. Key is used
    * as file name prefix.
    */
   public synchronized File getTempFile(String key)
   {
      if (key == null)
         throw new NullPointerException("name == null");

      // File.createTempFile rejects prefixes shorter than three characters. The key is padded with
      // '0', so "ab" becomes "ab0".
      if (key.length() < 3)
      {
         while (key.length() < 3)
            key = key + "0";
      }

      if (updateLocation(true))
      {
         try
         {
            // A null suffix gives ".tmp". The file sits in cacheFolder, so it counts toward
            // getFileSize and removeAll deletes it.
            File file = File.createTempFile(key, null, cacheFolder);
            file.deleteOnExit();
            return file;
         }
         catch (IOException e)
         {
            return null;
         }
      }
      else
         return null;
   }

   public synchronized void put(String key, String data)
   {
      // Encoded with the platform default charset; getString decodes with the same default.
      put(key, data.getBytes());
   }

   public synchronized byte[] get(String key)
   {
      InputStream is = null;
      try
      {
         is = getStream(key);
         if (is == null)
            return null;

         else
         {
            // Relies on available() reporting the remaining file length, and reads it with a
            // single read call.
            byte[] array = new byte[is.available()];
            is.read(array);

            return array;
         }
      }
      catch (IOException e)
      {
         QA.ex(e.getMessage());
         return null;
      }
      finally
      {
         if (is != null)
         {
            try
            {
               is.close();
            }
            catch (IOException e)
            {
               e.printStackTrace();
            }
         }
      }
   }

   public synchronized String getString(String key)
   {
      byte[] array = get(key);
      return array == null ? null : new String(array);
   }

   /**
    * Return input stream for existing file. Do not use for files which doesn't exist, but you want
    * to write to. Use {@link #getFile(String)} or {@link #getFile(String, boolean)} with second
    * argument set to true instead.<br>
    * MUST BE CLOSED AFTER READING.
    * 
    * @param key key of the cached file.
    */
   public synchronized InputStream getStream(String key)
   {
      // Goes through getFile, so store-time expiry and access tracking apply to streams too.
      File file = getFile(key);

      if (file != null && file.exists())
         try
         {
            return new FileInputStream(file);
         }
         catch (FileNotFoundException e)
         {
            QA.ex(e.getMessage());
            return null;
         }
      else
         return null;
   }

   /**
    * @param key - md5-hashed automatically.
    */
   public synchronized void put(String key, byte[] data)
   {
      if (key == null || data == null)
         throw new NullPointerException("key == null || data == null");

      String md5 = CryptoUtils.md5(key.getBytes());

      if (updateLocation(true))
      {
         // The limit is read from the location on every put, so setMaxSize takes effect on the
         // next write.
         long maxDirSize = loc.getMaxSize(context);
         if (maxDirSize != IObjectCache.UNLIMITED_SIZE)
         {
            // Oversized data is only logged. The write still goes ahead.
            if (data.length > maxDirSize)
               QA.ex("Data size exceeds cache" + " capacity by " + (data.length - maxDirSize) + " bytes.");

            // Example: with a limit of 1000, 800 bytes used and 300 bytes of data, free space is
            // 200. prepareSpace is asked for 300 bytes, the full data length.
            long freeSpace = maxDirSize - getFileSize(cacheFolder);
            if (data.length > freeSpace)
            {
               // need to remove files
               QA.ix("Cache full. Attempting" + " to free " + data.length + "B.");
               alg.prepareSpace(cacheFolder, data.length);
            }
         }

         File newFile = new File(cacheFolder, md5);
         QA.ix("Caching data in" + " file " + newFile.getAbsolutePath());
         try
         {
            // An existing file for the same key is deleted and created again before writing.
            if (!newFile.createNewFile())
            {
               newFile.delete();
               newFile.createNewFile();
            }
         }
         catch (IOException e)
         {
            QA.ex("IOException: " + e);
            e.printStackTrace();
            return;
         }

         FileOutputStream fos = null;
         try
         {
            fos = new FileOutputStream(newFile);
            fos.write(data);
            fos.flush();
         }
         catch (FileNotFoundException e)
         {// not likely to happen
            e.printStackTrace();
         }
         catch (IOException e)
         {
            QA.ex("IOException: " + e);
            e.printStackTrace();
            // Deletes the partly written file so no truncated entry remains.
            newFile.delete();
         }
         finally
         {
            if (fos != null)
            {
               try
               {
                  fos.close();
               }
               catch (IOException e)
               {
                  QA.ex("IOException: " + e);
                  e.printStackTrace();
               }
            }
         }
      }
   }

   /**
    * @param is You must close it after reading. Recommended for reading files via
    *           <code>BufferedFileStream</code>
    */
   public synchronized void put(String key, InputStream is)
   {
      if (key == null || is == null)
         throw new NullPointerException("key == null || is == null");

      File newFile;

      String md5 = CryptoUtils.md5(key.getBytes());

      try
      {
         if (updateLocation(true))
         {
            long maxDirSize = loc.getMaxSize(context);
            if (maxDirSize != IObjectCache.UNLIMITED_SIZE)
            {
               // The size for the limit check is whatever available() reports at this point.
               int dataLength = is.available();
               if (dataLength > maxDirSize)
                  QA.ex("Data size exceeds cache capacity by " + (dataLength - maxDirSize) + "B.");

               long freeSpace = maxDirSize - getFileSize(cacheFolder);
               if (dataLength > freeSpace)
               {
                  // need to remove files
                  QA.ix("Cache full. Attempting to free " + dataLength + "B.");
                  alg.prepareSpace(cacheFolder, dataLength);
               }
            }

            newFile = new File(cacheFolder, md5);
            QA.ix("Caching data in file " + newFile.getAbsolutePath());
            if (!newFile.createNewFile())
            {
               newFile.delete();
               newFile.createNewFile();
            }
         }
         else
            return;
      }
      catch (IOException e)
      {
         QA.ex(e.getStackTrace().toString());
         return;
      }

      FileOutputStream fos = null;
      try
      {
         fos = new FileOutputStream(newFile);
         // The input stream is not closed here; the caller closes it.
         StreamUtils.streamCopy(is, fos);
      }
      catch (IOException e)
      {
         QA.ex("IOException: " + e);
         e.printStackTrace();
         newFile.delete();
      }
      finally
      {
         if (fos != null)
         {
            try
            {
               fos.close();
            }
            catch (IOException e)
            {
               QA.ex(e.getStackTrace().toString());
            }
         }
      }
   }

   public synchronized void remove(String key)
   {
      // A null key is ignored here, while put and getFile throw for it.
      if (updateLocation(true) && key != null)
      {
         File fileToRemove = new File(cacheFolder, CryptoUtils.md5(key.getBytes()));

         QA.ix("Attempting to " + "remove file " + fileToRemove.getAbsolutePath());

         if (fileToRemove.exists())
            fileToRemove.delete();
      }
   }

   /**
    * Creates cache with default name.
    */
   public static synchronized PersistentCache createCache(Context context)
   {
      return createCache(context, DEFAULT_CACHE_NAME);
   }

   /**
    * Works only with context not null. Does not share cache data between other cache names.
    */
   public static synchronized PersistentCache createCache(Context context, String cacheName)
   {
      if (context == null)
         throw new NullPointerException("context == null || name == null");

      if (cacheMap.containsKey(cacheName))
         throw new IllegalStateException("Persistent cache " + cacheName + " already exists.");

      // Defaults are a DynamicCache location, 1% of storage, no store-time limit and LRU
      // replacement.
      PersistentCache cache = new PersistentCache(context, new DynamicCache(), cacheName, IObjectCache.DEFAULT_SIZE,
               IObjectCache.UNLIMITED_TIME, new LRU());

      cacheMap.put(cacheName, cache);
      return cache;
   }

   /**
    * Get default persistent cache (with default name).
    */
   public static synchronized PersistentCache getCache()
   {
      return getCache(DEFAULT_CACHE_NAME);
   }

   public static synchronized PersistentCache getCache(String cacheName)
   {
      return cacheMap.get(cacheName);
   }

   /**
    * @param maxSize - maximum cache folder size in bytes
    *           <ul>
    *           <li>-2 = 1% of mass storage</li>
    *           <li>-1 = unlimited</li>
    *           </ul>
    */
   public synchronized void setMaxSize(long maxSize)
   {
      if (loc != null)
      {
         if (maxSize == IObjectCache.DEFAULT_SIZE)
         {
            StatFs stat = null;
            if (loc instanceof InternalCache)
               stat = new StatFs(context.getCacheDir().getAbsolutePath());
            else
               stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
            // The cast to long comes before multiplying, which avoids int overflow. Example:
            // 4096-byte blocks × 8,000,000 blocks = 32,768,000,000 bytes, so the limit is
            // 327,680,000.
            loc.setMaxSize(Math.round((long) stat.getBlockSize() * stat.getBlockCount() * 0.01D));
         }
         else
            loc.setMaxSize(maxSize);
      }
   }

   private long storeTime;
   private File cacheFolder;
   private Context context; // TODO this context might be
   // leaked. Use weak reference
   // instead of it
   private IReplacementAlgorithm alg;
   private String cacheName;

   private ICacheLocation loc;

   // Registry of caches by name. It is accessed only from static synchronized methods.
   private static Map<String, PersistentCache> cacheMap = new HashMap<String, PersistentCache>();

   private PersistentCache(Context context, ICacheLocation wishedLoc, String cacheName, long maxSize, long storeTime,
            IReplacementAlgorithm alg)
   {
      if (context == null)
         throw new NullPointerException("Context object is" + " null");
      QA.ix("Setting " + "application context");
      // The application context is kept instead of the one passed in, so an activity is not held
      // by this object.
      this.context = context.getApplicationContext();

      if (wishedLoc == null)
         throw new NullPointerException("Cache location is" + " null");
      QA.ix("Setting location: " + wishedLoc.getClass().getSimpleName());
      this.loc = wishedLoc;

      QA.ix("Setting cache name: " + cacheName);
      // The folder name is the MD5 of the cache name. Any name gives a valid directory, and
      // different names get separate folders.
      this.cacheName = CryptoUtils.md5(cacheName);
      this.cacheFolder = loc.getRootFolder(this.context, this.cacheName);

      QA.ix("Setting max size: "
               + (maxSize == IObjectCache.UNLIMITED_SIZE ? "no limit" : (maxSize == IObjectCache.DEFAULT_SIZE ? "1% storage space" : (maxSize
                        + " B"))));

      if (maxSize == IObjectCache.DEFAULT_SIZE)
      {// rounds value to 1 percent of storage,
       // but without decimals
         StatFs stat = null;
         if (loc instanceof InternalCache)
            stat = new StatFs(this.context.getCacheDir().getAbsolutePath());
         else
            stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
         loc.setMaxSize(Math.round((long) stat.getBlockSize() * stat.getBlockCount() * 0.01D));
      }
      else
         loc.setMaxSize(maxSize);

      QA.ix("Setting max store time: " + (storeTime == IObjectCache.UNLIMITED_TIME ? "no limit" : (storeTime + " s")));

      this.storeTime = storeTime;

      // An algorithm is required only for a positive explicit limit. With UNLIMITED_SIZE or
      // DEFAULT_SIZE a null algorithm is accepted here.
      if (maxSize > 0)
         if (alg == null)
            throw new NullPointerException("Algorithm is null" + " and maxSize > 0");

      QA.ix("Setting replace algorithm: " + (alg == null ? "null" : alg.getClass().getSimpleName()));
      this.alg = alg;
      // Restores the state written by saveState from the same folder.
      if (alg != null)
         this.alg.readState(this.cacheFolder);
   }

   // Resolves the folder again when it is missing or has lost access. Returns true only if the
   // location is available and the folder suits the mode: writing needs canWrite, reading accepts
   // canRead or canWrite.
   private synchronized boolean updateLocation(boolean forWriting)
   {
      if (forWriting)
      {
         if (cacheFolder == null || !cacheFolder.canWrite())
         {// second case is when changed for
          // example from internal to external
            this.cacheFolder = loc.getRootFolder(context, cacheName);
         }

         if (!loc.isAvailable())
            return false;

         // if loc.getRootFolder returned previously reachable, but later
         // became unavail,
         // invalid object could be used for some time
         if (loc.isAvailable() && cacheFolder.canWrite())
            return true;
         else
            return false;
      }
      else
      {
         if (cacheFolder == null || (!cacheFolder.canWrite() && !cacheFolder.canRead()))
         {// second case is when changed for
          // example from internal to external
            this.cacheFolder = loc.getRootFolder(context, cacheName);
         }

         if (!loc.isAvailable())
            return false;

         // if loc.getRootFolder returned previously reachable, but later
         // became unavail,
         // invalid object could be used for some time
         if (loc.isAvailable() && (cacheFolder.canRead() || cacheFolder.canWrite()))
            return true;
         else
            return false;
      }

   }

   /**
    * Works only on directories.
    * 
    * @return size in bytes
    */
   private long getFileSize(File folder)
   {
      // Counts only files directly in the folder. Subdirectory contents are not included. A null
      // or unlistable folder counts as 0.
      if (folder == null)
         return 0;

      long folderSize = 0;
      File[] content = folder.listFiles();
      if (content == null)
         return 0;

      for (File file : content)
         if (!file.isDirectory())
            folderSize += file.length();

      return folderSize;
   }
}
