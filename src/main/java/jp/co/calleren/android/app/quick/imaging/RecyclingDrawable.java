/*
 * Counts how many views show this drawable and how many caches hold it. The bitmap is recycled
 * when both counts are zero or below and the drawable has been shown at least once. A drawable
 * that was only ever cached is never recycled by these counts, so eviction alone doesn't free it.
 */
package jp.co.calleren.android.app.quick.imaging;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A BitmapDrawable that recycles its bitmap once it has been shown and is neither shown any more
 * nor held by the memory cache.
 */
public class RecyclingDrawable extends BitmapDrawable {

	private int displayCount = 0;
	private int cacheCount = 0;
	private boolean hasBeenDisplayed = false;

	public RecyclingDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
	}

	/**
	 * @param isDisplayed
	 *            true when a view starts showing this drawable, false when it stops
	 */
	public void setRecycleFlag(boolean isDisplayed) {
		synchronized (this) {
			if (isDisplayed) {
				displayCount++;
				hasBeenDisplayed = true;
			} else {
				displayCount--;
			}
		}
		recycleIfUnused();
	}

	/**
	 * @param isCached
	 *            true when the memory cache takes this drawable, false when it lets it go
	 */
	public void setCached(boolean isCached) {
		synchronized (this) {
			cacheCount += isCached ? 1 : -1;
		}
		recycleIfUnused();
	}

	/**
	 * Synchronized on the same monitor as the counter updates, so the check and the recycle see
	 * consistent counts.
	 */
	private synchronized void recycleIfUnused() {
		Bitmap bitmap = getBitmap();
		if (cacheCount <= 0 && displayCount <= 0 && hasBeenDisplayed
				&& bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
}
