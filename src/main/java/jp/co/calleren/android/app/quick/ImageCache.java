/*
 * Keeps decoded pictures in an LruCache measured in kilobytes and writes each one as a PNG file
 * named after its encoded key. Memory puts happen on the caller's thread. All disk writes, from
 * every ImageCache, go through one shared single-thread executor, so flush can wait for them by
 * queuing an empty task behind them. RecyclingDrawables are marked cached on insert and uncached
 * on removal, which keeps their bitmaps from being recycled while the cache holds them.
 */
package jp.co.calleren.android.app.quick;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.calleren.android.app.quick.imaging.RecyclingDrawable;

/**
 * A memory cache sized as a share of the heap, and a disk cache in the app's cache directory.
 * Disk writes are queued on one background thread.
 */
public class ImageCache {

  /**
   * Static and single-threaded, so writes from every instance run one at a time in the order they
   * were submitted.
   */
  private static final ExecutorService DISK_WRITER = Executors.newSingleThreadExecutor();

  public static class CacheParams {
    private final File diskCacheDir;
    /**
     * The memory cache gets 5120 KB when setMemCacheSizePercent is never called.
     */
    private int memCacheSizeKb = 5 * 1024;

    public CacheParams(Context context, String uniqueName) {
      diskCacheDir = new File(context.getCacheDir(), uniqueName);
    }

    /**
     * @param percent the share of the heap the memory cache may take
     */
    public void setMemCacheSizePercent(float percent) {
      // A share of 0.25 with a 256 MB maximum heap gives 65536 KB.
      memCacheSizeKb = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
    }
  }

  private final LruCache<String, BitmapDrawable> memoryCache;
  private final File diskCacheDir;

  public ImageCache(CacheParams params) {
    diskCacheDir = params.diskCacheDir;
    diskCacheDir.mkdirs();
    memoryCache = new LruCache<String, BitmapDrawable>(params.memCacheSizeKb) {
      @Override
      protected int sizeOf(String key, BitmapDrawable value) {
        // Sizes are in KB to match the limit, with a floor of 1 so that tiny bitmaps still count.
        return Math.max(1, value.getBitmap().getByteCount() / 1024);
      }

      @Override
      protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue,
          BitmapDrawable newValue) {
        // Runs when a key is evicted, removed or replaced, balancing the setCached(true) in
        // addBitmapToCache.
        if (oldValue instanceof RecyclingDrawable) {
          ((RecyclingDrawable) oldValue).setCached(false);
        }
      }
    };
  }

  /**
   * Keeps the drawable in memory and queues its bitmap for the disk cache.
   */
  public void addBitmapToCache(String key, BitmapDrawable drawable) {
    if (drawable instanceof RecyclingDrawable) {
      ((RecyclingDrawable) drawable).setCached(true);
    }
    memoryCache.put(key, drawable);
    final Bitmap bitmap = drawable.getBitmap();
    final File file = diskFile(key);
    DISK_WRITER.execute(new Runnable() {
      @Override
      public void run() {
        // An existing file is kept, so the first bitmap written under a key stays; a failed write
        // deletes its partial file.
        if (file.exists()) {
          return;
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try (OutputStream out = new FileOutputStream(file)) {
          // The PNG is built in memory before any of it goes to the file.
          bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
          png.writeTo(out);
        } catch (IOException | IllegalStateException e) {
          file.delete();
        }
      }
    });
  }

  public BitmapDrawable getBitmapFromMemCache(String key) {
    return memoryCache.get(key);
  }

  /**
   * Reads the bitmap the disk cache holds for key, or null. Call it off the main thread.
   */
  public Bitmap getBitmapFromDiskCache(String key) {
    try (InputStream in = new FileInputStream(diskFile(key))) {
      byte[] png = BitmapLoader.readAll(in);
      return BitmapFactory.decodeByteArray(png, 0, png.length);
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * Waits until every queued disk write has been written.
   */
  public void flush() {
    try {
      // The executor has one thread, so this empty task finishes only after every write queued
      // before it.
      DISK_WRITER.submit(new Runnable() {
        @Override
        public void run() {
        }
      }).get();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Writes what is pending and lets the memory cache go.
   */
  public void close() {
    flush();
    memoryCache.evictAll();
  }

  /**
   * Empties the memory cache and the disk cache directory.
   */
  public void clearCache() {
    flush();
    memoryCache.evictAll();
    File[] files = diskCacheDir.listFiles();
    if (files != null) {
      for (File file : files) {
        AppUtils.deleteRecursive(file);
      }
    }
  }

  private File diskFile(String key) {
    // Uri.encode escapes slashes and colons, so a content Uri key becomes one flat file name.
    return new File(diskCacheDir, Uri.encode(key));
  }
}
