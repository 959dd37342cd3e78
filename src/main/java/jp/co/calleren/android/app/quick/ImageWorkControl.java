/*
 * Runs picture loads for ImageViews on a shared two-thread pool. The memory cache is checked first
 * on the main thread; the disk cache and processBitmap follow on a worker. A static weak map from
 * each view to its pending task makes a reused view show only the picture it last asked for. A new
 * request cancels the old task, and a finished task delivers only if it is still the view's entry.
 * Pausing makes workers wait on pauseLock, and exitTasksEarly makes them skip both the cache and
 * the decode.
 */
package jp.co.calleren.android.app.quick;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.calleren.android.app.quick.imaging.RecyclingDrawable;

/**
 * Loads pictures into ImageViews off the main thread, through an ImageCache. Subclasses decode
 * the picture itself in processBitmap.
 */
public abstract class ImageWorkControl {

  public interface ImageWorkerCallback {
    void hideProgressBar(boolean aFlag);
  }

  /**
   * Static, so at most two loads run at once across all worker instances.
   */
  private static final ExecutorService LOADER = Executors.newFixedThreadPool(2);

  /**
   * The load pending for each view; touched on the main thread only.
   */
  private static final Map<ImageView, LoadTask> PENDING = new WeakHashMap<>();

  protected final Context context;
  private final Resources resources;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final Object pauseLock = new Object();
  private ImageCache imageCache;
  private Bitmap loadingBitmap;
  private boolean pauseWork = false;
  private volatile boolean exitTasksEarly = false;

  protected ImageWorkControl(Context context) {
    this.context = context.getApplicationContext();
    this.resources = context.getResources();
  }

  /**
   * Decodes the picture that data names, or returns null. Runs off the main thread.
   */
  protected abstract Bitmap processBitmap(Object data);

  public void loadImage(Object data, ImageView imageView) {
    loadImageWithCallback(data, imageView, null);
  }

  /**
   * Shows the loading image until the picture arrives, then tells the callback.
   */
  public void loadImageWithCallback(Object data, ImageView imageView,
      ImageWorkerCallback callback) {
    if (data == null) {
      return;
    }
    final String key = String.valueOf(data);
    BitmapDrawable cached = imageCache != null ? imageCache.getBitmapFromMemCache(key) : null;
    // A cached bitmap that has been recycled counts as a miss and is loaded again.
    if (cached != null && !cached.getBitmap().isRecycled()) {
      cancelWork(imageView);
      imageView.setImageDrawable(cached);
      if (callback != null) {
        callback.hideProgressBar(true);
      }
      return;
    }
    // A repeat request for the key already pending on this view keeps that task and returns.
    LoadTask pending = PENDING.get(imageView);
    if (pending != null && pending.key.equals(key)) {
      return;
    }
    cancelWork(imageView);
    LoadTask task = new LoadTask(data, key, imageView, callback);
    PENDING.put(imageView, task);
    // The loading image shows until the posted result replaces it; loadingBitmap stays null until
    // setLoadingImage is called.
    imageView.setImageBitmap(loadingBitmap);
    LOADER.execute(task);
  }

  /**
   * Stops the load pending for the view, if there is one.
   */
  public static void cancelWork(ImageView imageView) {
    LoadTask task = PENDING.remove(imageView);
    if (task != null) {
      // The flag stops a task only before it decodes or at delivery; a decode that is already
      // running finishes.
      task.cancelled = true;
    }
  }

  public void setLoadingImage(int resId) {
    loadingBitmap = BitmapFactory.decodeResource(resources, resId);
  }

  public void addImageCache(FragmentManager fragmentManager, ImageCache.CacheParams cacheParams) {
    imageCache = new ImageCache(cacheParams);
  }

  public void setPauseWork(boolean pauseWork) {
    synchronized (pauseLock) {
      this.pauseWork = pauseWork;
      if (!pauseWork) {
        pauseLock.notifyAll();
      }
    }
  }

  public void setExitTasksEarly(boolean exitTasksEarly) {
    this.exitTasksEarly = exitTasksEarly;
    // Releases paused workers so they act on the new flag instead of waiting.
    setPauseWork(false);
  }

  public void flushCache() {
    if (imageCache != null) {
      imageCache.flush();
    }
  }

  public void closeCache() {
    if (imageCache != null) {
      imageCache.close();
    }
  }

  public void clearCache() {
    if (imageCache != null) {
      imageCache.clearCache();
    }
  }

  private class LoadTask implements Runnable {
    final Object data;
    final String key;
    final WeakReference<ImageView> viewReference;
    final ImageWorkerCallback callback;
    volatile boolean cancelled = false;

    LoadTask(Object data, String key, ImageView imageView, ImageWorkerCallback callback) {
      this.data = data;
      this.key = key;
      this.viewReference = new WeakReference<>(imageView);
      this.callback = callback;
    }

    @Override
    public void run() {
      synchronized (pauseLock) {
        // The loop rechecks after each wake-up, so a waiting task runs on only once work is
        // resumed or it is cancelled.
        while (pauseWork && !cancelled) {
          try {
            pauseLock.wait();
          } catch (InterruptedException e) {
            return;
          }
        }
      }
      Bitmap bitmap = null;
      // With exitTasksEarly set, neither the cache nor the decode runs, so bitmap stays null and
      // the view keeps its loading image.
      if (imageCache != null && !cancelled && !exitTasksEarly) {
        bitmap = imageCache.getBitmapFromDiskCache(key);
      }
      if (bitmap == null && !cancelled && !exitTasksEarly) {
        bitmap = processBitmap(data);
      }
      final RecyclingDrawable drawable =
          bitmap == null ? null : new RecyclingDrawable(resources, bitmap);
      if (drawable != null && imageCache != null) {
        // Caching happens on the worker before delivery, so the entry is stored even if the view
        // has moved on.
        imageCache.addBitmapToCache(key, drawable);
      }
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          ImageView imageView = viewReference.get();
          // Delivers only if the task was not cancelled, the view still exists and this task is
          // still its pending one. Otherwise a reused view would show another picture.
          if (cancelled || imageView == null || PENDING.get(imageView) != LoadTask.this) {
            return;
          }
          PENDING.remove(imageView);
          if (drawable != null) {
            imageView.setImageDrawable(drawable);
          }
          if (callback != null) {
            callback.hideProgressBar(drawable != null);
          }
        }
      });
    }
  }
}
